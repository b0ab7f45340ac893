/*
 * Background job that updates reminders for one task row, with the action chosen by the "what"
 * extra of the queued intent. enqueue hands intents to JobIntentService, and onHandleWork
 * dispatches "update", "update_repeating_instances" and "create" to ReminderManager. Any other
 * value, or no value at all, does nothing.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.util.ReminderManager;

public class serviceReminderUpdater extends JobIntentService{

	AppController database;
	ReminderManager reminderStore;

    public static void enqueue(Context context, Intent intent) {
        // JobIntentService needs the same job ID on every enqueue for this class, and 1008 must
        // not be reused by another service.
        JobIntentService.enqueueWork(context, serviceReminderUpdater.class, 1008, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        
		database = new AppController(getApplicationContext());
		reminderStore = new ReminderManager(getApplicationContext());

		if (intent != null) {
			if (intent.hasExtra("what")) {
				String what = intent.getStringExtra("what");
				if (what != null && what.equals("update")) {
					if (intent.hasExtra("app_rowId")) {
						String app_rowId = intent.getStringExtra("app_rowId");
						if (app_rowId != null) {
							// Both update branches need a non-null app_rowId; without it the
							// intent is dropped silently.
							reminderStore.refreshReminders(app_rowId, true);
						}
					}
				} else if (what != null && what.equals("update_repeating_instances")) {
					if (intent.hasExtra("app_rowId")) {
						String app_rowId = intent.getStringExtra("app_rowId");
						if (app_rowId != null) {
							reminderStore.scheduleAllReminders(app_rowId);
						}
					}					
				} else if (what != null && what.equals("create")) {
					String app_rowId = intent.getStringExtra("app_rowId");					

					String title = intent.getStringExtra("title");
					// An absent minutesBefore defaults to 5 and an absent reminderStartMillis to
					// 0. The string extras are all required, and a missing one skips the insert.
					int minutesBefore = intent.getIntExtra("minutesBefore", 5);
					String tableType = intent.getStringExtra("table_type");
					long reminderStartMillis = intent.getLongExtra("reminderStartMillis", 0);
					String reminderType = intent.getStringExtra("reminder_type");

					String reminderAction = intent.getStringExtra("reminder_action");

					if (app_rowId != null && title != null && tableType != null && reminderType != null &&
							reminderAction != null) {
						reminderStore.insertReminder(app_rowId, title, minutesBefore, tableType,
								reminderStartMillis, reminderType, reminderAction, true, -1);

					}
				}
				
			}
			
		}
		
		
		
    }

}
