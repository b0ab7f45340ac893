/*
 * Background job that expands a repeating task into instances from recurrence fields carried as
 * intent extras. enqueue queues the intent under its job ID. onHandleWork reads each field in turn
 * and, unless one of them was rejected, passes them all to RecurrenceExpander in a single
 * constructor call.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.recurrence.RecurrenceExpander;
import app.util.DateTimeUtils;

public class serviceRepeatingInstances extends JobIntentService{

	AppController database;

    public static void enqueue(Context context, Intent intent) {
        // JobIntentService requires every enqueue for this class to use the same job ID.
        JobIntentService.enqueueWork(context, serviceRepeatingInstances.class, 1015, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        database = new AppController(getApplicationContext());

        if (intent != null) {
            // createTasks starts true and is cleared when a key is present but getStringExtra
            // yields null, as with a null value or a non-String extra. An absent key leaves its
            // field null without blocking creation. So a job with no extras at all still reaches
            // RecurrenceExpander, with every field null.
            boolean createTasks = true;

            String daetGTUTC = null;
            if (intent.hasExtra("daetGTUTC")) {
                daetGTUTC = intent.getStringExtra("daetGTUTC");

                if (daetGTUTC == null) createTasks = false;
            }

            String strRowId = null;
            if (intent.hasExtra("strRowId")) {
                strRowId = intent.getStringExtra("strRowId");

                if (strRowId == null) createTasks = false;
            }

            String strTitle = null;
            if (intent.hasExtra("strTitle")) {
                strTitle = intent.getStringExtra("strTitle");

                if (strTitle == null) createTasks = false;
            }

            String enddateUTC = null;
            if (intent.hasExtra("enddateUTC")) {
                enddateUTC = intent.getStringExtra("enddateUTC");
                if (enddateUTC == null) createTasks = false;
            }

            String strRepeatXdays = null;
            if (intent.hasExtra("strRepeatXdays")) {
                strRepeatXdays = intent.getStringExtra("strRepeatXdays");

                if (strRepeatXdays == null) createTasks = false;
            }

            // The seven weekday strings, STR_MO through STR_SU, follow the same rule and are
            // passed on unchanged in Monday-to-Sunday order.
            String strMO = null;
            if (intent.hasExtra("STR_MO")) {
                strMO = intent.getStringExtra("STR_MO");

                if (strMO == null) createTasks = false;
            }

            String strTU = null;
            if (intent.hasExtra("STR_TU")) {
                strTU = intent.getStringExtra("STR_TU");

                if (strTU == null) createTasks = false;
            }

            String strWE = null;
            if (intent.hasExtra("STR_WE")) {
                strWE = intent.getStringExtra("STR_WE");

                if (strWE == null) createTasks = false;
            }

            String strTH = null;
            if (intent.hasExtra("STR_TH")) {
                strTH = intent.getStringExtra("STR_TH");

                if (strTH == null) createTasks = false;
            }

            String strFR = null;
            if (intent.hasExtra("STR_FR")) {
                strFR = intent.getStringExtra("STR_FR");

                if (strFR == null) createTasks = false;
            }

            String strSA = null;
            if (intent.hasExtra("STR_SA")) {
                strSA = intent.getStringExtra("STR_SA");

                if (strSA == null) createTasks = false;
            }

            String strSU = null;
            if (intent.hasExtra("STR_SU")) {
                strSU = intent.getStringExtra("STR_SU");

                if (strSU == null) createTasks = false;
            }

            String strRepeatEndDate = null;
            if (intent.hasExtra("STR_REPEATS_ENDDATE")) {
                strRepeatEndDate = intent.getStringExtra("STR_REPEATS_ENDDATE");

                if (strRepeatEndDate == null) createTasks = false;
            }

            String strRepeatsCount = null;
            if (intent.hasExtra("STR_REPEATS_COUNT")) {
                strRepeatsCount = intent.getStringExtra("STR_REPEATS_COUNT");

                if (strRepeatsCount == null) createTasks = false;
            }

            String strInterval = null;
            if (intent.hasExtra("STR_INTERVAL")) {
                strInterval = intent.getStringExtra("STR_INTERVAL");

                if (strInterval == null) createTasks = false;
            }

            if (intent.hasExtra("STR_REPEATS_COUNT")) {
                strRepeatsCount = intent.getStringExtra("STR_REPEATS_COUNT");

                if (strRepeatsCount == null) createTasks = false;
            }

            if (intent.hasExtra("STR_REPEATS_COUNT")) {
                strRepeatsCount = intent.getStringExtra("STR_REPEATS_COUNT");

                if (strRepeatsCount == null) createTasks = false;
            }

            // Background and foreground colors travel as strings and are passed on as given.
            String color = null;
            if (intent.hasExtra("STR_BG_COLOR")) {
                color = intent.getStringExtra("STR_BG_COLOR");

                if (color == null) createTasks = false;
            }

            String fgcolor = null;
            if (intent.hasExtra("STR_FG_COLOR")) {
                fgcolor = intent.getStringExtra("STR_FG_COLOR");

                if (fgcolor == null) createTasks = false;
            }

            // STR_EXDATE holds the excluded dates as one comma-separated string, which is split
            // with DateTimeUtils.splitCommaList using the argument 19 before being passed on.
            String exdateString = null;
            if (intent.hasExtra("STR_EXDATE")) {
                exdateString = intent.getStringExtra("STR_EXDATE");

                if (exdateString == null) createTasks = false;
            }

            // The expander is created and not stored, so this job's work is whatever its
            // constructor does with these arguments. The empty string fills the slot between
            // enddateUTC and strRepeatXdays.
            if (createTasks) {
                new RecurrenceExpander(false, strRowId, this, strTitle, daetGTUTC, enddateUTC, "", strRepeatXdays,
                        strMO, strTU, strWE, strTH, strFR, strSA,
                        strSU, strRepeatEndDate, strRepeatsCount, strInterval, color, fgcolor,
                        DateTimeUtils.splitCommaList(exdateString, 19), false, false);
            }

        }

    }

}
