/*
 * Handles messages from a paired wearable. "/request_update" carries UTF-8 JSON whose "type"
 * selects task, event or note handling, after which a full sync runs and a completion broadcast is
 * sent. "/request_sync" sets the sync-requested preference and runs a full sync without the
 * broadcast. A GoogleApiClient for the Wearable API is built and connected in onCreate and
 * disconnected in onDestroy; its connection callbacks only log.
 */
package com.selnevik.egoTimer.Helpers;

import app.util.AppUtils;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import calendar.CalendarStore;
import com.selnevik.egoTimer.AttachmentStore;
import com.selnevik.egoTimer.CloudHelper;
import com.selnevik.egoTimerPlus.R;

import org.json.JSONObject;

public class WearService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    GoogleApiClient apiClient;



    /**
     * A JSON object without "type", or malformed JSON, throws inside the try and is only printed,
     * so no sync or broadcast happens. A non-empty type that matches none of the three names still
     * triggers the sync and the broadcast.
     */
    private void handleJsonFromWear(String json) {


        try {

            JSONObject jsonObject = new JSONObject(json);
            String type = jsonObject.getString("type");

            if (AppUtils.isNotEmpty(type)) {

                AppUtils.logDebug("handleJsonFromWear type " + type);

                if (type.equals("task")) {
                    updateTask(jsonObject);
                } else if (type.equals("event")) {
                    updateEvent(jsonObject);
                } else if (type.equals("note")) {
                    createNote(jsonObject);
                }
                triggerFullSync();
                sendSyncCompleteBroadcast();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * All-day events ignore the given end and last one day from the start: 24*60*60*1000 =
     * 86,400,000 ms, so a start of 1,000,000 gives an end of 87,400,000. The event goes into the
     * calendar whose id is stored in preferences.
     */
    private void createCalendarEvent(String txt,
                                     long startMillis, long endMillis, boolean isAllDay) {

        AppUtils.logDebug("CREATE EVENT WEAR " + txt);
        AppUtils.logDebug("CREATE EVENT WEAR startMillis " + startMillis);
        AppUtils.logDebug("CREATE EVENT WEAR endMillis " + endMillis);
        AppUtils.logDebug("CREATE EVENT WEAR allDay " + isAllDay);

        final int isAllDayInt;
        if (isAllDay) {
            isAllDayInt = 1;
            endMillis = startMillis + 24 * 60 * 60 * 1000;
        } else {
            isAllDayInt = 0;
        }

        PrefsHelper store_prefs = new PrefsHelper(this);

        String calendarId = store_prefs.getCalendarId();
        CalendarStore calendarEventStore = new CalendarStore(this);
        calendarEventStore.insertEvent(calendarEventStore.buildEventValues(txt, startMillis, endMillis, calendarId, isAllDayInt), calendarId);
    }

    /**
     * Tasks from the wearable are created with fixed values, filed under the unsorted list name
     * and dated with the current date.
     */
    private void createTask(String txt, final AttachmentStore store) {
        store.addTask(txt, "", "Wear", "newTask", 1, getString(R.string.unsorted), "", "x", "", "", "", AppUtils.currentDate(), false);
    }

    /**
     * All five fields must be present; a missing one throws before any change and the update is
     * dropped. With "create" true only the title is used and a new task is added. Otherwise a
     * non-empty rowId is required, and date and status are applied independently, each only when
     * non-empty.
     */
    private void updateTask(JSONObject jsonObject) {
        AppUtils.logDebug("UPDATE TASK " + jsonObject.toString());

        AttachmentStore store = new AttachmentStore(this);
        store.open();

        try {
            String rowId = jsonObject.getString("rowId");
            String title = jsonObject.getString("title");
            String status = jsonObject.getString("status");
            String date = jsonObject.getString("dateGT");
            boolean isNew = jsonObject.getBoolean("create");

            if (isNew) {
                createTask(title, store);
            } else {
                if (AppUtils.isNotEmpty(rowId)) {
                    if (AppUtils.isNotEmpty(date)) {
                        store.updateTaskDate(rowId, date);
                    }
                    if (AppUtils.isNotEmpty(status)) {
                        store.updateTaskStatus(rowId, status);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * The preferences helper, the cloud helper and the full sync all share the one opened store
     * instance.
     */
    private void triggerFullSync() {


        AttachmentStore store = new AttachmentStore(this);
        store.open();

        PrefsHelper store_prefs = new PrefsHelper(this, store);
        CloudHelper cloudHelper = new CloudHelper(this, store, store_prefs);

        FullSync fullSync = new FullSync(this, store, store_prefs, cloudHelper);
        fullSync.start(null, true);
    }

    /**
     * Only creation and deletion are handled: an existing event whose status is not "deleted" is
     * left unchanged. Deletion also needs the delete option enabled in preferences. Every field,
     * including start, end and isAllDay, must be present even for a delete, or the JSON read
     * throws and nothing happens.
     */
    private void updateEvent(JSONObject jsonObject) {
        AppUtils.logDebug("UPDATE EVENT " + jsonObject.toString());

        PrefsHelper prefs = new PrefsHelper(this);

        try {
            String rowId = jsonObject.getString("rowId");
            String status = jsonObject.getString("status");
            String title = jsonObject.getString("title");
            long startMillis = jsonObject.getLong("startMillis");
            long endMillis = jsonObject.getLong("endMillis");
            boolean isNew = jsonObject.getBoolean("create");


            boolean isAllDay = jsonObject.getBoolean("isAllDay");


            if (isNew) {
                createCalendarEvent(title, startMillis, endMillis, isAllDay);
            } else {
                if (AppUtils.isNotEmpty(rowId)) {
                    long longRowId = AppUtils.toLong(rowId);
                    if (status.equals("deleted")) {
                        if (prefs.isDeleteEnabled()) {
                            CalendarStore calendarEventStore = new CalendarStore(this);
                            calendarEventStore.deleteEvent(longRowId);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * A note is stored as a task with a fixed date string; an empty title adds nothing.
     */
    private void createNote(JSONObject jsonObject) {

        AttachmentStore store = new AttachmentStore(this);
        store.open();

        try {
            String title = jsonObject.getString("title");
            // read only to require the field; a missing one aborts the note
            jsonObject.getBoolean("create");

            if (AppUtils.isNotEmpty(title)) {
                store.addTask(title, "", "unsorted", "wear", "2010-01-01 00:00:00", false);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Receivers can tell this broadcast apart by its "SyncReceivedEnd" extra.
     */
    public void sendSyncCompleteBroadcast() {

        String action = "com.selnevik.egoTimer.BROADCAST_CLOUD_COMPLETE";
        Intent intent = new Intent(action);

        Bundle b = new Bundle();
        b.putString("SyncReceivedEnd", "SyncReceivedEnd");
        intent.putExtras(b);


        sendBroadcast(intent);
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        String tag = "WEAR LISTENER SERVICE";
        Log.v(tag, "onConnected called");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        String tag = "WEAR LISTENER SERVICE";
        Log.v(tag, "onConnectionFailed called");
    }

    @Override
    public void onConnectionSuspended(int cause) {

        String tag = "WEAR LISTENER SERVICE";
        Log.v(tag, "onConnectionSuspended called");
    }

    /**
     * The null check means the client is built once per service instance; connect is called only
     * when it is not already connected.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        String tag = "WEAR LISTENER SERVICE";
        Log.v(tag, "Created");

        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            Log.v(tag, "GoogleApiClient created");
        }

        if (!apiClient.isConnected()) {
            apiClient.connect();
            Log.v(tag, "Connecting to GoogleApiClient..");
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        super.onDataChanged(dataEvents);
    }

    /**
     * The client is disconnected before super.onDestroy so the connection does not outlive the
     * service.
     */
    @Override
    public void onDestroy() {
        String tag = "WEAR LISTENER SERVICE";
        Log.v(tag, "Destroyed");

        if (apiClient != null) {
            if (apiClient.isConnected()) {
                apiClient.disconnect();
                Log.v(tag, "GoogleApiClient disconnected");
            }
        }
        super.onDestroy();
    }

    /**
     * Only two paths are acted on; messages on any other path are logged and ignored.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        AppUtils.logDebug("onMessageReceived " + messageEvent.getPath());

        if (messageEvent.getPath().equals("/request_update")) {

            byte[] dataVal = messageEvent.getData();
            // If decoding fails the string stays empty, and the empty check below drops the
            // message.
            String jsonString = "";
            try {
                jsonString = new String(dataVal, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            AppUtils.logDebug("MESSAGE WEAR JSON: " + jsonString);

            if (AppUtils.isNotEmpty(jsonString)) {
                handleJsonFromWear(jsonString);
            }

        } else if (messageEvent.getPath().equals("/request_sync")) {

            // The flag is stored before the sync starts.
            PrefsHelper prefsHelper = new PrefsHelper(this);
            prefsHelper.setSyncRequested(true);

            AppUtils.logDebug("WEAR SERVICE: MESSAGE_PATH_REQUEST_SYNC");
            triggerFullSync();
        }

    }

    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);

        String tag = "WEAR LISTENER SERVICE";
        Log.v(tag, "Peer Connected " + node.getDisplayName());

    }

    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);

        String tag = "WEAR LISTENER SERVICE";
        Log.v(tag, "Peer Disconnected " + node.getDisplayName());

    }


}
