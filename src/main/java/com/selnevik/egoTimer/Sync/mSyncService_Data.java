/*
 * Pulls reference content from the website into the local database inside a JobIntentService. Each
 * queued intent carries last-sync timestamps in its extras. onHandleWork opens the database,
 * stores the extras in a field and starts one worker thread. That thread calls syncLanguages, then
 * syncSuggestions, then syncConceptsBulletsInfo; each posts a form to a remote script and saves
 * the JSON reply. The three sync methods share the extras, database and preference fields, so
 * onHandleWork must set these first. The naive-data flag is cleared only when both suggestions and
 * the combined content succeed, so a failed run wipes and reloads those tables again next time.
 */
package com.selnevik.egoTimer.Sync;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.EgoTimerDatabase;

import java.util.AbstractMap;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mSyncService_Data extends JobIntentService {

    /**
     * Worker thread for the current sync, or null when none is set. It is volatile because run()
     * and onHandleWork read it without holding the lock that startSyncThread and stopSyncThread
     * take.
     */
    private volatile Thread syncThread;
    /**
     * Holds the naive-data flag. While it is set, syncSuggestions and syncConceptsBulletsInfo wipe
     * their tables before saving, and run() clears it after a fully successful pass.
     */
    AppController syncPrefs;

    /**
     * Extras of the intent being handled. Every sync method reads its timestamps from here, so
     * this must be assigned before startSyncThread runs.
     */
    Bundle extras;

    AppSettings serverUrls;
    /**
     * Created and opened on first use, then kept for later intents handled by the same service
     * instance.
     */
    EgoTimerDatabase dbAdapter = null;

    /**
     * JobIntentService needs the same job id on every enqueue for a given service class, hence the
     * fixed 1005.
     */
    public static void enqueueSync(Context context, Intent work) {
        enqueueWork(context, mSyncService_Data.class, 1005, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Preferences and settings are rebuilt for each intent, while the database adapter is
        // created only once per instance.
        syncPrefs = new AppController(this);

        serverUrls = new AppSettings(this);

        if (dbAdapter == null) {
            dbAdapter = new EgoTimerDatabase(this);
            dbAdapter.open();
        }

        // Without extras there are no dates to send, so no sync starts. onHandleWork waits for
        // the sync thread to finish before returning.
        if (intent != null) {
            extras = intent.getExtras();
            if (extras != null) {
                startSyncThread();
                Thread running = syncThread;
                if (running != null) {
                    try {
                        // JobIntentService treats the work as done when onHandleWork returns, so
                        // joining keeps the job alive until the worker finishes.
                        running.join();
                    } catch (InterruptedException e) {
                        // Catching InterruptedException clears the interrupt flag, so it is set
                        // again for the framework to see.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

    }

    /**
     * Synchronized with stopSyncThread, so a call made while a worker is still set does nothing
     * and never starts a second one.
     */
    public synchronized void startSyncThread() {
        if (syncThread == null) {
            syncThread = new Thread() {
                @Override
                public void run() {
                    // If stopSyncThread cleared or replaced the field before this thread got here,
                    // the whole body is skipped.
                    if (Thread.currentThread() == syncThread) {

                        boolean languagesOk = false;

                        int attemptsNow = 0;

                        // The language sync is retried until it succeeds, at most 11 attempts in total
                        while (!languagesOk) {
                            attemptsNow = attemptsNow + 1;

                            // syncLanguages returns false on an empty reply or unparsable JSON,
                            // and the next attempt follows at once with no delay.
                            languagesOk = syncLanguages();
                            if (attemptsNow > 10) {
                                break;
                            }
                        }

                        // This runs whether or not the language sync succeeded. The device's
                        // language id is what is sent and matched below.
                        String myLangId = new DeviceUtils(
                                mSyncService_Data.this).getDeviceId();

                        // Concepts, bullets and info are only synced once the suggestions succeeded
                        boolean concBulInfosOk = syncSuggestions(myLangId)
                                && syncConceptsBulletsInfo(myLangId);

                        // Because a failure leaves the flag set, the next run clears suggestions
                        // and help data again before saving.
                        if (concBulInfosOk) {
                            syncPrefs.clearDataInitNaiveState();
                        }

                        // Releases the field before stopSelf, so a later startSyncThread call can
                        // create a new worker.
                        stopSyncThread();

                        stopSelf();
                        return;
                    }
                }
            };
            syncThread.start();
        }
    }

    public synchronized void stopSyncThread() {
        if (syncThread != null) {
            Thread moribund = syncThread;
            syncThread = null;
            moribund.interrupt();
        }
    }

    /**
     * Posts the four content timestamps and the language id in one request, then saves bullets,
     * bullet entries, info and concepts inside one database transaction. It returns true only when
     * the reply is non-empty, parses, and every save completes without SQLException.
     */
    public boolean syncConceptsBulletsInfo(String myLangId) {

        boolean result = false;

        String strDateConcepts = extras.getString("strDateConcepts");
        String strDateBullets = extras.getString("strDateBullets");
        String strDateBulletEntries = extras.getString("strDateBulletEntries");
        String strDateInfo = extras.getString("strDateInfo");

        // A missing or empty timestamp is replaced by a fixed early date, so each of the four keys
        // is always sent with a value. Example: extras without strDateInfo send
        // strDateInfo=2010-01-01 00:00:00.
        if (!DateTimeUtils.isNotEmpty(strDateConcepts)) {
            strDateConcepts = "2010-01-01 00:00:00";
        }
        if (!DateTimeUtils.isNotEmpty(strDateBullets)) {
            strDateBullets = "2010-01-01 00:00:00";

        }
        if (!DateTimeUtils.isNotEmpty(strDateBulletEntries)) {
            strDateBulletEntries = "2010-01-01 00:00:00";
        }
        if (!DateTimeUtils.isNotEmpty(strDateInfo)) {
            strDateInfo = "2010-01-01 00:00:00";
        }

        ArrayList<AbstractMap.SimpleEntry<String, String>> dataToSend_2 = new ArrayList<>();
        dataToSend_2.add(new AbstractMap.SimpleEntry<>("strDateConcepts",
                strDateConcepts));
        dataToSend_2.add(new AbstractMap.SimpleEntry<>("strDateBullets",
                strDateBullets));
        dataToSend_2.add(new AbstractMap.SimpleEntry<>("strDateBulletEntries",
                strDateBulletEntries));
        dataToSend_2.add(new AbstractMap.SimpleEntry<>("strDateInfo",
                strDateInfo));
        dataToSend_2.add(new AbstractMap.SimpleEntry<>("languageID",
                myLangId));

        String strUrl_3 = AppSettings.websiteUrl
                + "/remote/sync_conc_bull_bullentries_info.php";

        String response_3 = CloudSync
                .postFormRaw(strUrl_3, dataToSend_2);

        if (DateTimeUtils.isNotEmpty(response_3)) {

            JSONArray conceptsJSONArray, bulletsJSONArray, bulletEntriesJSONArray, infoJSONArray;

            try {
                JSONObject json_data_3 = new JSONObject(response_3);


                // All four arrays are read before anything is cleared. A reply missing any of them
                // throws JSONException here and leaves local data untouched.
                conceptsJSONArray = json_data_3.getJSONArray("concepts");
                bulletsJSONArray = json_data_3.getJSONArray("bullets");
                bulletEntriesJSONArray = json_data_3
                        .getJSONArray("bulletentries");
                infoJSONArray = json_data_3.getJSONArray("info");


                // The help tables are wiped only while the naive flag is set, and this happens
                // before the transaction begins.
                if (syncPrefs.isDataInitNaive()) {
                    dbAdapter.clearHelpData();
                }

                // Fetched the same way as myLangId. In all four loops below, rows whose languageID
                // differs from it are skipped.
                String languageID = new DeviceUtils(this).getDeviceId();

                try {
                    // One transaction covers all four loops. A JSONException or SQLException on
                    // any row skips markTransactionSuccessful, and the finally still ends the
                    // transaction.
                    dbAdapter.beginTransaction();

                    for (int k = 0; k < bulletsJSONArray.length(); k++) {

                        // getString throws JSONException when a listed key is absent, so one
                        // incomplete row aborts the whole batch, not just that row.
                        JSONObject json_data_b = bulletsJSONArray
                                .getJSONObject(k);

                        String bullets_languageID = json_data_b
                                .getString("languageID");

                        // Example: with a device id of 3, a bullet whose languageID is "3" is
                        // saved and one with "5" is ignored. The comparison is on strings, so "03"
                        // would not match.
                        if (languageID.equals(bullets_languageID)) {

                            String bullets_title = json_data_b
                                    .getString("title");
                            String bullets_entry_id = json_data_b
                                    .getString("entry_id");
                            String bullets_body = json_data_b.getString("body");
                            String bullets_parentid = json_data_b
                                    .getString("parentid");
                            String bullets_style = json_data_b
                                    .getString("style");
                            String bullets_dategt = json_data_b
                                    .getString("dateGT");

                            // Argument order differs from the read order: languageID goes third,
                            // and style goes last after dateGT.
                            dbAdapter.saveBullet(
                                    bullets_title, bullets_entry_id, bullets_languageID, bullets_body,
                                    bullets_parentid, bullets_dategt,
                                    bullets_style);
                        }

                    }

                    for (int k = 0; k < bulletEntriesJSONArray.length(); k++) {

                        JSONObject json_data_be = bulletEntriesJSONArray.getJSONObject(k);


                        String bullEntries_languageID = json_data_be.getString("languageID");



                        if (languageID.equals(bullEntries_languageID)) {

                            String bullEntries_entry_id = json_data_be
                                    .getString("entry_id");

                            String bullEntries_listtitle = json_data_be
                                    .getString("listtitle");
                            String bullEntries_listinfobody = json_data_be
                                    .getString("listinfobody");
                            String bullEntries_listsubtitle = json_data_be
                                    .getString("listsubtitle");
                            String bullEntries_listbody = json_data_be
                                    .getString("listbody");
                            String bullEntries_sbtitle = json_data_be
                                    .getString("sbtitle");

                            String bullEntries_sbsubtitle = json_data_be.getString("sbsubtitle");
                            String bullEntries_sbbody = json_data_be.getString("sbbody");
                            String bullEntries_sbinfobody = json_data_be.getString("sbinfobody");
                            String bullEntries_sbnumber = json_data_be.getString("sbnumber");
                            String bullEntries_sbentries = json_data_be.getString("sbentries");
                            String bullEntries_style = json_data_be.getString("style");
                            String bullEntries_parentbulletid = json_data_be.getString("parentbulletid");
                            String bullEntries_sbsubmission = json_data_be.getString("sbsubmission");


                            // Fifteen values are passed by position, so any new field must go into
                            // the slot the save method expects.
                            dbAdapter.saveBulletEntry(
                                    bullEntries_entry_id, bullEntries_languageID,
                                    bullEntries_listtitle,
                                    bullEntries_listinfobody,
                                    bullEntries_listsubtitle,
                                    bullEntries_listbody,
                                    bullEntries_sbtitle,
                                    bullEntries_sbsubtitle,
                                    bullEntries_sbbody,
                                    bullEntries_sbinfobody,
                                    bullEntries_sbnumber,
                                    bullEntries_sbentries, bullEntries_style,
                                    bullEntries_parentbulletid,
                                    bullEntries_sbsubmission);
                        }
                    }

                    for (int k = 0; k < infoJSONArray.length(); k++) {

                        JSONObject json_data_inf = infoJSONArray
                                .getJSONObject(k);


                        String info_languageID = json_data_inf
                                .getString("languageID");


                        if (languageID.equals(info_languageID)) {

                            String info_title = json_data_inf.getString("title");
                            String info_entry_id = json_data_inf
                                    .getString("entry_id");
                            String info_body = json_data_inf.getString("body");
                            String info_parentid = json_data_inf
                                    .getString("parentid");
                            String info_category = json_data_inf
                                    .getString("category");
                            String info_status = json_data_inf
                                    .getString("status");


                            dbAdapter.saveInfo(
                                    info_title, info_entry_id, info_languageID,
                                    info_body, info_parentid, info_category,
                                    info_status);
                        }

                    }

                    // Concepts come first in the reply but are saved last, after bullets, bullet
                    // entries and info.
                    for (int k = 0; k < conceptsJSONArray.length(); k++) {
                        JSONObject json_data_c = conceptsJSONArray
                                .getJSONObject(k);

                        String conc_languageID = json_data_c
                                .getString("languageID");


                        if (languageID.equals(conc_languageID)) {


                            String concepts_title = json_data_c
                                    .getString("title");
                            String concepts_entry_id = json_data_c
                                    .getString("entry_id");

                            String concepts_body = json_data_c.getString("body");
                            String concepts_parentID = json_data_c
                                    .getString("parentid");
                            String concepts_style = json_data_c
                                    .getString("style");
                            String concepts_dategt = json_data_c
                                    .getString("dateGT");


                            dbAdapter.saveConcept(
                                    concepts_title, concepts_entry_id, conc_languageID, concepts_body,
                                    concepts_parentID, concepts_dategt,
                                    concepts_style);



                        }

                    }


                    // Reached only when every row of all four arrays was handled. result is set
                    // after this line, so a false return means the transaction was never marked
                    // successful.
                    dbAdapter.markTransactionSuccessful();
                    result = true;


                } catch (SQLException e) {
                    // On a database error result stays false, and the finally below still ends the
                    // transaction.
                    e.printStackTrace();
                } finally {
                    dbAdapter.endTransaction();
                }


            } catch (JSONException e) {
                // Covers parse errors in the reply and in any row. By the time this runs, the
                // inner finally has already ended the transaction.
                Log.e("log_tag", "Error obtaining json object " + e.toString());
                return false;
            }

        } else {
            return false;
        }

        return result;
    }

    /**
     * Saves every language in the reply without a language filter and outside any transaction.
     * Unlike the content dates, strDateLanguages gets no default, so a missing extra is passed on
     * as null. It returns true after all rows are saved; an empty reply or bad JSON returns false
     * and run() retries.
     */
    public boolean syncLanguages() {

        String strDateLanguages = extras.getString("strDateLanguages");

        ArrayList<AbstractMap.SimpleEntry<String, String>> dataToSend = new ArrayList<>();
        dataToSend.add(new AbstractMap.SimpleEntry<>("strDateLanguages",
                strDateLanguages));

        String strUrl_1 = AppSettings.websiteUrl + "/remote"
                + "/sync_languages.php";

        String response = CloudSync
                .postFormRaw(strUrl_1, dataToSend);

        if (DateTimeUtils.isNotEmpty(response)) {
            JSONArray jsonArray2;
            try {
                JSONObject json_data_2 = new JSONObject(response);
                jsonArray2 = json_data_2.getJSONArray("languages");

                for (int i = 0; i < jsonArray2.length(); i++) {
                    JSONObject json_data_r2 = jsonArray2.getJSONObject(i);

                    String languages_isoCode = json_data_r2
                            .getString("isoCode");
                    String languages_title = json_data_r2.getString("title");
                    String languages_languageID = json_data_r2
                            .getString("languageID");

                    dbAdapter.saveLanguage(
                            languages_isoCode, languages_title,
                            languages_languageID);
                }

                return true;

            } catch (JSONException e) {
                Log.e("log_tag", "Error obtaining json object " + e.toString());
                return false;
            }
        }
        // Only the empty-reply case reaches this log, since JSON errors return above.
        DateTimeUtils.logMessage("RESULT LANGUAGES IS NOT OK " + response);

        return false;

    }

    /**
     * Posts the suggestions timestamp with the language id and saves every returned suggestion in
     * one transaction. Unlike the content loops, rows are not filtered locally by language id.
     */
    public boolean syncSuggestions(String myLangID) {

        String strDateSuggestions = extras.getString("strDateSuggestions");

        ArrayList<AbstractMap.SimpleEntry<String, String>> dataToSend = new ArrayList<>();
        dataToSend.add(new AbstractMap.SimpleEntry<>("strDateSuggestions",
                strDateSuggestions));
        dataToSend.add(new AbstractMap.SimpleEntry<>("languageID",
                myLangID));

        String strUrl_1 = AppSettings.websiteUrl + "/remote"
                + "/sync_suggestions.php";

        String response = CloudSync.postFormRaw(strUrl_1,
                dataToSend);

        DateTimeUtils.logMessage("RESULT LANGUAGES "
                + response);

        if (DateTimeUtils.isNotEmpty(response)) {
            JSONArray jsonArray3;
            try {
                JSONObject json_data_2 = new JSONObject(response);
                jsonArray3 = json_data_2.getJSONArray("suggestions");

                // Suggestions are wiped only while the naive flag is set, and this happens before
                // the transaction begins.
                if (syncPrefs.isDataInitNaive()) {
                    dbAdapter.clearSuggestions();
                }

                try {
                    dbAdapter.beginTransaction();

                    for (int i = 0; i < jsonArray3.length(); i++) {
                        JSONObject json_data_r2 = jsonArray3.getJSONObject(i);

                        String suggestions_languageID = json_data_r2
                                .getString("languageID");

                        String suggestions_title = json_data_r2
                                .getString("title");
                        String suggestions_entry_id = json_data_r2
                                .getString("entry_id");
                        String suggestions_body = json_data_r2
                                .getString("body");
                        String suggestions_parentid = json_data_r2
                                .getString("parentid");
                        String suggestions_category = json_data_r2
                                .getString("category");
                        String suggestions_status = json_data_r2
                                .getString("status");

                        dbAdapter.saveSuggestion(
                                suggestions_title, suggestions_entry_id,
                                suggestions_languageID, suggestions_body,
                                suggestions_parentid, suggestions_category,
                                suggestions_status);
                    }

                    dbAdapter.markTransactionSuccessful();
                } catch (SQLException e) {
                    // Returning from inside the try still runs the finally, so the transaction is
                    // ended before false reaches run().
                    return false;
                } finally {
                    dbAdapter.endTransaction();
                }

                return true;

            } catch (JSONException e) {
                // A row parse error inside the inner try first ends the transaction through its
                // finally, then lands here and falls through to return false.
                Log.e("log_tag", "Error obtaining json object " + e.toString());
            }

            return false;
        }

        return false;

    }

}
