/*
 * Background job that runs task-ordering work on AppController, chosen by the extras of the
 * intent. Callers queue work through enqueueSortingWork under a fixed job ID. onHandleWork then
 * runs up to three independent steps in this order: filling sorting gaps for one task, repairing
 * sorting and recording the time, and sorting by priority. One intent may carry several of these
 * extras and trigger several steps.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import app.util.AppSettings;

import com.selnevik.egoTimer.AppController;

import java.util.Calendar;

public class SortingString_Service extends JobIntentService {
	
	public static final int JOB_ID = 1004;
	
    public static void enqueueSortingWork(final Context context, final Intent work) {
        enqueueWork(context, SortingString_Service.class, JOB_ID, work);        
    }
    
    
	@Override
	protected void onHandleWork(@NonNull Intent intent) {
        if (intent != null) {
            
        	AppController dates = new AppController(this);
        	if (intent.hasExtra("task_rowId")) {
        		if (intent.hasExtra("sortingint")) {
                	
        			String task_rowID = intent.getStringExtra("task_rowId");
        			
        			// Both task_rowId and sortingint must be present. Integer.MAX_VALUE is used
        			// only when the extra does not hold an int.
        			int newSortingInt = intent.getIntExtra("sortingint", Integer.MAX_VALUE);
        			
        			// HERE GOES SORTING
        			if (task_rowID != null) {
        				dates.fillSortingGaps(task_rowID, newSortingInt);
        			}
        		}
        	}
        	
        	if (intent.hasExtra("preparesortingstrings")) {
        		
        		AppSettings prefs = new AppSettings(this);
        		// The prepared-date setting is written only when repairTaskSorting returns true,
        		// so a false result leaves the previous timestamp in place.
        		if (dates.repairTaskSorting()) {
        			prefs.setLastDatePreparedTaskSortingStrings(Calendar.getInstance().getTimeInMillis());
            	}
        	}
        	
        	// Runs whenever this extra is present, whatever the earlier steps did.
        	if (intent.hasExtra("preparesortingstrings_prioritymode")) {
        		dates.sortTasksByPriority();
        	}
        }
        
	}
    
}
