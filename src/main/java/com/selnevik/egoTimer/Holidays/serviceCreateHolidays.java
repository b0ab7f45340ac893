/*
 * Background job, queued under a fixed job ID through enqueueCreateHolidays, that asks
 * HolidayCreator to create holidays.
 */
package com.selnevik.egoTimer.Holidays;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import app.calendar.HolidayCreator;

public class serviceCreateHolidays extends JobIntentService {

	
	public static final int JOB_ID = 1018;
	
    public static void enqueueCreateHolidays(final Context context, final Intent work) {
        enqueueWork(context, serviceCreateHolidays.class, JOB_ID, work);        
    }
	
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
    	
    	// The intent's extras are not read; every job runs the same creation with this service as
    	// context.
    	HolidayCreator creator = new HolidayCreator(this);
    	creator.createHolidays();
    	
    }
    
}
