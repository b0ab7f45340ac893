/*
 * Keeps the app's local database and a remote server in step over HTTP POST, table by table, by
 * mapping local row ids to the cloud ids the server assigns. synchronizeAll first pulls rows
 * changed since lastSyncDate through fetchFromCloud and the receive* methods, which turn cloud
 * foreign keys into local ids. It then pushes unsynced local rows as one batch through buildBatch
 * and postCommand, and falls back to per-row posts in sendRowsToCloud. Outgoing values pass
 * through resolveForeignKey, which swaps local ids for cloud ids and can upload a parent that has
 * no cloud id yet. A TOKEN OUTDATED reply triggers one sendRefreshToken call and a single retry; a
 * wrong token or an unknown email calls disableCloudSync.
 */
package com.selnevik.egoTimer.Cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import billing.PurchaseState;

import calendar.CalendarStore;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Feedback;
import com.selnevik.egoTimer.PlanFuture.PlanFuture;

import app.cloud.sync.Base64Encoder;
import app.cloud.sync.ContactLookup;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.ErrorReporter;
import app.util.PermissionHelper;
import app.util.SharingsLogHelper;

/**
 * SYNC SYSTEM
 * The server returns a cloudId for every row sent by the mobile app;
 * the app stores these cloudIds per table and row in its database.
 */
public class CloudSync {

	/**
	 * Result of postJsonResponse. message holds the raw response body and stays null when the
	 * request threw. json holds that body parsed as a JSON object, or null when parsing failed.
	 * postCommand checks message first and uses json only after ruling out the plain-text replies.
	 */
	class CloudResponse {
		JSONObject json;
		String message;
	}

    /**
     * Base for the account endpoints (signup, login, login challenge, the account request). The
     * sync endpoints below are built on remoteUrl instead.
     */
    public final static String ajaxServerUrl = AppSettings.websiteUrl + "/ajaxServer/";

    public final static String remoteUrl = AppSettings.websiteUrl + "/remote/";

    /**
     * Pull endpoint. fetchFromCloud treats this exact URL as special and adds a per-table
     * "strDate..." parameter taken from getSyncDateKey.
     */
    public final static String syncUrl = remoteUrl + "sync.php";

    public final static String syncIsoCalendarsUrl = remoteUrl + "_sync_isocal.php";

    /**
     * postCommand posts the whole batch from buildBatch here. The reply carries rowId/cloudId
     * pairs per table and a remoteSyncTimeStamp.
     */
    public final static String syncBatchUrl = remoteUrl + "sync_batch.php";

    /**
     * The per-table push endpoints from here to syncIsoTimerEventsUrl are chosen by tableEndpoint
     * and receive one row at a time from sendRowsToCloud.
     */
    public final static String syncTaskUrl = remoteUrl + "sync_task.php";

    public final static String syncAppointmentUrl = remoteUrl + "sync_appointment.php";

    public final static String syncGoalUrl = remoteUrl + "sync_goal.php";

    public final static String syncSpareTimeUrl = remoteUrl + "sync_sparetime.php";

    public final static String syncNoteUrl = remoteUrl + "sync_note.php";

    public final static String syncCategoryUrl = remoteUrl + "sync_category.php";

    public final static String syncAssignedTimeUrl = remoteUrl + "sync_assignedtime.php";

    public final static String syncAssNoteUrl = remoteUrl + "sync_ass_note.php";

    public final static String syncAssContactUrl = remoteUrl + "sync_ass_contact.php";

    public final static String syncSubtaskUrl = remoteUrl + "sync_subtask.php";

	public final static String syncGoalSpanUrl = remoteUrl + "sync_goalspan.php";

    public final static String syncAssAttachmentsUrl = remoteUrl + "sync_ass_attachments.php";

    public final static String syncAssLocationUrl = remoteUrl + "sync_ass_location.php";

    public final static String syncReminderUrl = remoteUrl + "sync_reminder.php";

    public final static String syncTaskEventsUrl = remoteUrl + "sync_taskevents.php";

    public final static String syncGoalParentUrl = remoteUrl + "sync_goalparent.php";

    public final static String syncStickersUrl = remoteUrl + "sync_stickers.php";

    public final static String syncBirthdaysUrl = remoteUrl + "sync_birthdays.php";

    public final static String syncProgressReportsUrl = remoteUrl + "sync_progress_reports.php";

    public final static String syncProgressItemsUrl = remoteUrl + "sync_progress_items.php";

    public final static String syncAppointmentsGoogleUrl = remoteUrl + "sync_appointments_google.php";

    public final static String syncIsoTimerCalendarsUrl = remoteUrl + "sync_isotimer_calendars.php";

    public final static String syncIsoTimerEventsUrl = remoteUrl + "sync_isotimer_events.php";

	/**
	 * deleteCloudRow posts the table name and the row's cloud id here. deleteAllCloudRows uses the
	 * sync_delete_all endpoint below with only the table name.
	 */
	public final static String syncDeleteUrl = remoteUrl + "sync_delete.php";

	public final static String syncDeleteAllUrl = remoteUrl + "sync_delete_all.php";

	/**
	 * When fetchFromCloud is given this URL, it sends "table" and "cloudID" instead of a sync
	 * date. fetchMissingFromCloud uses it to pull one row the app references but does not have.
	 */
	public final static String syncFetchByCloudIdUrl = remoteUrl + "sync_fetchByCloudID.php";

	public final static String signupUrl = ajaxServerUrl + "signup_app.php";

	public final static String loginUrl = ajaxServerUrl + "login_app.php";

	public final static String googlePlusRequestUrl = ajaxServerUrl + "request_access_google_plus.php";

    public final static String refreshTokenUrl = remoteUrl + "/Tokens/refreshToken.php";

    /**
     * requestLoginChallenge gets a challenge string here. registerCloudAccountResult uses it to
     * encode the password before posting to loginUrl.
     */
    public final static String loginChallengeUrl = ajaxServerUrl + "login_app_request_challenge.php";

    public final static String checkPurchaseUrl = remoteUrl + "check_purchase.php";

    public final static String updatePurchaseUrl = remoteUrl + "update_purchase.php";

    public final static String forgotPasswordUrl = AppSettings.websiteUrl + "/ajaxServer/forgot_password.php";

    public final static String inviteUserUrl = AppSettings.websiteUrl + "/ajaxServer/invite_user.php";

    /**
     * Static, so every CloudSync instance shares it. resolveGoalName sets it to 0 whenever
     * fetchMissing is true, and fetches from the cloud only while it is below 5.
     */
    private static int goalDepth = 0;

    /**
     * Same role as goalDepth, read and reset by resolveCategoryName.
     */
    private static int categoryDepth = 0;

    /**
     * Key in each object of the batch reply that holds the app's local row id. applyRowsFromCloud
     * pairs it with cloudIdKey and hands both to applySyncResult.
     */
    public static String rowIdKey = "egoTimer_rowId";

    public static String cloudIdKey = "cloudId";

	String userEmail = "";

	String token = "";

	String refreshToken = "";

	/**
	 * Lower bound for the getUnsynced* queries and the date sent on a full pull. The constructor
	 * and synchronizeAll reload it from settings. The same literal serves across the class as a
	 * "never synced" value: when getItemDate returns it, an incoming row is applied without
	 * comparing dates.
	 */
	String lastSyncDate = "2010-01-01 00:00:00";

	/**
	 * Only logError reads this. While it is false, exceptions are printed but no report is sent
	 * through Feedback.
	 */
	boolean debugMode = false;

	/**
	 * Set once from the contacts permission in the constructor. When false, contactToJson returns
	 * null, receiveAssContacts reports success without touching the data, and buildBatchForTable
	 * reads ass_contacts through the generic cursor path.
	 */
	boolean contactsEnabled = false;

	/**
	 * Set from the calendar permission. It gates resolveGoogleAppointmentId, the
	 * appointments_google pull, and the writes in cleanOrphanedRows and sendGoogleAppointment.
	 */
	boolean googleSyncEnabled = false;

	/**
	 * Filled by saveRemoteTimestamp after a batch post. updateLastSyncDate prefers it to the
	 * device clock, so the next sync window starts from the server's time.
	 */
	String remoteTimestamp = "";

	Context context;

	EgoTimerDatabase db;

	AppSettings settings;

	AppController localStore;

	ContentResolver contentResolver;

	CalendarStore cloudIds;

	CloudCalendarSync isoTimerSync;

	/**
	 * Per-instance map from a local calendar-provider appointment id to its cloud id, used only by
	 * resolveGoogleAppointmentId. Only non-empty ids are stored, so a miss is looked up again on
	 * the next call.
	 */
	Map<String, String> idCache;

	/**
	 * The database is opened here and kept open for the life of the object. The sync columns are
	 * ensured before any query. settings must exist before localStore and before the tokens are
	 * read. lastSyncDate must be loaded before isoTimerSync is built, because it is passed in.
	 */
	public CloudSync(final Context con, boolean __debugMode) {
		context = con;
		db = new EgoTimerDatabase(con);
		db.open();

		db.ensureAppointmentSyncColumns();

		settings = new AppSettings(con, db);

		localStore = new AppController(con, db, settings);

		userEmail = db.getConfigValue("loginEmail");

		token = settings.getCloudToken();
        refreshToken = settings.getCloudRefreshToken();
        // Task sorting is repaired once, before any sync, as long as settings report the
        // list-sorting upgrade as not done.
        if (!settings.isListsSortingUpgraded()) {
            localStore.repairTaskSorting();
        }

		contentResolver = con.getContentResolver();

        lastSyncDate = settings.getLastCloudSync(true);
        DateTimeUtils.logMessage("LAST SYNC DATE " + lastSyncDate);
		cloudIds = new CalendarStore(con);
		isoTimerSync = new CloudCalendarSync(con, lastSyncDate, this, cloudIds, db, settings, localStore);
        idCache = new HashMap<>();
        // Permissions are read once per instance. A permission granted later takes effect only in
        // a new CloudSync.
        contactsEnabled = PermissionHelper.hasContactsPermission(con);
        googleSyncEnabled = PermissionHelper.hasCalendarPermission(con);
	}

	/**
	 * Maps the googleID from a received appointments_google row to a local event id through
	 * CalendarStore. It returns "" when there is no store or DeviceUtils.isCloudAllowed() is
	 * false.
	 */
	private String lookupGoogleId(String appointmentId) {
		String result = "";
		if (cloudIds != null && DeviceUtils.isCloudAllowed()) {
			result = cloudIds.findEventId(appointmentId);
		}
		return result;
	}

	/**
	 * Fallback match on title plus start and end millis, for events whose stored id lookup found
	 * nothing.
	 */
	private String findGoogleIdByDetails(String title, String startMillis, String endMillis) {
		String result = "";
		if (cloudIds != null) {
			result = cloudIds.findEventIdByDetails(title, startMillis, endMillis);
		}
		return result;
	}

	/**
	 * buildBatch can trigger network calls on its own, because resolving foreign keys may upload
	 * missing parents. postCommand is then called with tokenRefreshed false, which allows one
	 * token refresh and retry.
	 */
	private boolean sendBatchToCloud() {
		JSONObject res = buildBatch();

		DateTimeUtils.logMessage("START sendBatchToCloud " + res);
        if (res != null) {
		    return postCommand(res, false);
        }

        return false;
	}

	/**
	 * Gives the POST parameter name that fetchFromCloud uses to send a table's last sync date.
	 * SHARINGS, SHARINGS_LOG and any unlisted table yield "", and that empty name is then sent as
	 * the key.
	 */
	private String getSyncDateKey(SyncTable table) {
		if (table == SyncTable.TASKS) return "strDateTasks";
		if (table == SyncTable.APPOINTMENTS) return "strDateAppointments";
		if (table == SyncTable.GOALS) return "strDateGoals";
		if (table == SyncTable.SPARETIME) return "strDateSpareTime";
		if (table == SyncTable.NOTES) return "strDateNotes";
		if (table == SyncTable.CATEGORIES) return "strDateCategories";
		if (table == SyncTable.ASSIGNEDTIME) return "strDateAssignedTime";
		if (table == SyncTable.ASS_NOTES) return "strDateAssNotes";
		if (table == SyncTable.ASS_CONTACTS) return "strDateAssContacts";
		if (table == SyncTable.ASS_ATTACHMENTS) return "strDateAssAttachments";
		if (table == SyncTable.ASS_LOCATION) return "strDateAssLocation";
		if (table == SyncTable.SUBTASKS) return "strDateSubtasks";
		if (table == SyncTable.GOALSPANS) return "strDateGoalspans";
		if (table == SyncTable.REMINDERS) return "strDateReminders";
		if (table == SyncTable.TASKEVENTS) return "strDateTaskevents";
		if (table == SyncTable.APPOINTMENTS_GOOGLE) return "strDateAppointmentsGoogle";
		if (table == SyncTable.GOALPARENTS) return "strDateGoalparents";
		if (table == SyncTable.BIRTHDAYS) return "strDateBirthdays";
		if (table == SyncTable.ISOTIMER_CALENDARS) return "strDateIsoTimerCalendars";
		if (table == SyncTable.ISOTIMER_EVENTS) return "strDateIsoTimerEvents";
		if (table == SyncTable.STICKERS) return "strDateStickers";
        if (table == SyncTable.PROGRESSREPORTS) return "strDateProgressReports";
        if (table == SyncTable.PROGRESSITEMS) return "strDateProgressItems";

		return "";
	}

    /**
     * Picks where a table's unsynced rows come from and always returns an array, so every table
     * key appears in the batch. Contacts come from the device contacts when allowed.
     * appointments_google is cleaned by cleanOrphanedRows first, so its rows carry current event
     * details. The isotimer tables are built by CloudCalendarSync. Sharings use the status-row and
     * log queries. Everything else uses getUnsyncedRows.
     */
    private JSONArray buildBatchForTable(SyncTable table, String tableName) {
        Cursor newestUnsyncedRows;
        String tableUrl = tableEndpoint(table);
        JSONArray tableArray = null;
        if (table == SyncTable.ASS_CONTACTS && contactsEnabled) {
            tableArray = contactsJson(true);
        } else {
            if (table == SyncTable.APPOINTMENTS_GOOGLE) {
                // Must run before getUnsyncedRows2 reads the table. It writes event details and
                // ids into appointments_google, and those rows are what get sent.
                cleanOrphanedRows();
                newestUnsyncedRows = db.getUnsyncedRows2(tableName, lastSyncDate);
                tableArray = cursorToJson(newestUnsyncedRows, tableUrl, tableName, true);
            } else if (table == SyncTable.ISOTIMER_EVENTS) {
                tableArray = isoTimerSync.getEventsJson(null);
            } else if (table == SyncTable.ISOTIMER_CALENDARS) {
                tableArray = isoTimerSync.getCalendarsJson(null);
            } else {
                if (table == SyncTable.SHARINGS) {
                    newestUnsyncedRows = db.getUnsyncedStatusRows(tableName, lastSyncDate);
                } else if (table == SyncTable.SHARINGS_LOG) {
                    newestUnsyncedRows = db.getSharingLogSince(lastSyncDate);
                } else {
                    newestUnsyncedRows = db.getUnsyncedRows(tableName, lastSyncDate);
                }
                tableArray = cursorToJson(newestUnsyncedRows, tableUrl, tableName, true);
            }
        }
        // cursorToJson and the contact path return null on an exception. An empty array keeps the
        // table key in the batch, so the server sees "no rows" rather than a missing table.
        if (tableArray == null) {
            tableArray = new JSONArray();
        }
        return tableArray;
    }

    /**
     * One JSON object keyed by each tableName, filled in SyncTable declaration order. Each
     * cursorToJson call runs with fetchMissing true, so a row whose parent lacks a cloud id can
     * upload that parent with its own request before the batch is posted.
     */
    private JSONObject buildBatch() {
        JSONObject myObj = new JSONObject();

        SyncTable[] values = SyncTable.values();

        for (SyncTable curSyncTable : values) {
            String tableName = tableName(curSyncTable);
            JSONArray tableArray = buildBatchForTable(curSyncTable, tableName);
            // Only the sharings_log array is written to the error log. Other tables are not logged
            // here.
            if (tableName.equals("sharings_log")) {
                ErrorReporter.logMessage("SEND BATCH for: " + tableName + " :: " + " " + tableArray);
            }

            try {
                myObj.put(tableName, tableArray);
            } catch (JSONException e) {
                e.printStackTrace();
                logError(e);
            }
        }

        return myObj;
    }

	// --------------- LOGIN & SIGNUP ----

    private static void sendErrorReport(Context con, Exception e, String userEmail) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));

        StringBuffer sb = new StringBuffer();
        sb.append("CLOUD SYNC ERROR REPORT    \n\n");

        sb.append(errors.toString());

        String errorReportMsg = sb.toString();

        Feedback.sendFeedback(con, errorReportMsg, userEmail);
    }

    /**
     * Builds a contact row from the device contacts instead of the cursor columns. The stored
     * lookup key becomes a contact id, and that contact's JSON gains parent, type, cloudID,
     * status, date and _id from the row. It returns null when contacts are disabled, the contact
     * is not found (id 0 or less), or anything throws.
     */
    private JSONObject contactToJson(Cursor contact, ContentResolver cr,
                                     boolean fetchMissing) {
        try {
            if (! contactsEnabled) {
                return null;
            }
            String contactLookupKey = contact.getString(contact
                    .getColumnIndex("contact_id"));
            contact.getLong(contact.getColumnIndex("contact_cp_id"));
            String contactDate = contact.getString(contact
                    .getColumnIndex("date"));
            String contactParent = contact
                    .getString(contact
                            .getColumnIndex("parent"));
            String contactType = contact
                    .getString(contact
                            .getColumnIndex("type"));
            String contactCloudId = contact
                    .getString(contact
                            .getColumnIndex("cloudID"));
            String contactStatus = contact
                    .getString(contact
                            .getColumnIndex("status"));

            String contactLocalId = contact.getString(contact
                    .getColumnIndex("_id"));

            contact.getString(contact.getColumnIndex("title"));

            long contactId = ContactLookup.findContactIdByLookupKey(cr,
                    contactLookupKey);

            if (contactId > 0) {

                JSONObject encJSON = ContactLookup.getContactById(cr,
                        contactId).toJson();

                // resolveForeignKey with table ass_contacts and column parent reads this row's
                // type column to choose the parent table, then maps the local parent id to its
                // cloud id.
                String uniqueCloudId = resolveForeignKey(contactParent,
                        "ass_contacts", "parent", contact,
                        fetchMissing);

                encJSON.put("parent", uniqueCloudId);
                encJSON.put("type", contactType);
                encJSON.put("cloudID", contactCloudId);
                encJSON.put("status", contactStatus);
                encJSON.put("date", contactDate);
                encJSON.put("_id", contactLocalId);

                return encJSON;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Walks every row through contactToJson and then closes the cursor. A null from contactToJson
     * is stored in the array as is. A null cursor gives an empty array; an exception gives null,
     * which buildBatchForTable turns into an empty array.
     */
    private JSONArray cursorToContactArray(Cursor res, ContentResolver cr,
                                           boolean fetchMissing) {

        JSONArray resultSet = new JSONArray();

        if (!(res == null)) {
            try {
                if (res.getCount() > 0) {
                    res.moveToFirst();

                    while (res.isAfterLast() == false) {
                        JSONObject rowObject = new JSONObject();

                        rowObject = contactToJson(res, cr, fetchMissing);

                        resultSet.put(rowObject);

                        res.moveToNext();

                    }

                }
                res.close();
            } catch (Exception er) {
                er.printStackTrace();
                logError(er);
                resultSet = null;
            }

        }

        return resultSet;
    }

    /**
     * Posts the JSON text as a UTF-8 body, with a 15 s connect and 10 s read timeout, and returns
     * the body read back, or "" when anything throws. getResponseCode makes the request happen.
     * For an error status, getInputStream throws an IOException, so callers see "" rather than the
     * server's error text. The finally block closes the input stream even on the early return.
     */
    public static String postJson(final JSONObject postParam, final String myUrl) {
        String ret = "";
        InputStream is = null;

        try {
            URL url = new URL(myUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            String outputString = postParam.toString();

            writer.write(outputString);

            writer.flush();
            writer.close();
            os.close();

            conn.connect();
            conn.getResponseCode();

            is = conn.getInputStream();

            String resultString = DateTimeUtils.readStream(is, "UTF-8");

            return resultString;


        } catch (IOException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Same request as postJson, but with a form-encoded body from buildQueryString. An IOException
     * gives "" and any other exception gives "FAILURE". The result is null-safe and trimmed, so a
     * reply such as "ERROR\n" compares equal to "ERROR".
     */
    public static String postForm(String myUrl,
                                  List<AbstractMap.SimpleEntry<String, String>> params) {
        String ret;
        InputStream is = null;

        try {
            URL url = new URL(myUrl);

            DateTimeUtils.logMessage("myUrl: " + myUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            String query = buildQueryString(params);
            String outputString = query;

            writer.write(outputString);

            writer.flush();
            writer.close();
            os.close();

            conn.connect();
            conn.getResponseCode();

            is = conn.getInputStream();

            ret = DateTimeUtils.readStream(is, "UTF-8");

        } catch (IOException e) {
        	e.printStackTrace();
        	ret = "";
        } catch (Exception e) {
        	e.printStackTrace();
        	ret = "FAILURE";
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return DateTimeUtils.nullToEmpty(ret).trim();
    }

    /**
     * Form post that skips the explicit getResponseCode call and returns the body untrimmed. Every
     * exception, I/O or not, yields "".
     */
    public static String postFormRaw(String myUrl,
                                     ArrayList<AbstractMap.SimpleEntry<String, String>> params) {
        String ret = "";
        InputStream is = null;

        try {
            URL url = new URL(myUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            String query = buildQueryString(params);
            String outputString = query;

            writer.write(outputString);

            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            is = conn.getInputStream();

            String resultString = DateTimeUtils.readStream(is, "UTF-8");

            return resultString;


        } catch (IOException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return ret;
    }

	/**
	 * Fallback when the batch post fails. Rows go one by one through sendRowsToCloud, and each
	 * reply's cloud id is stored by applySyncResult. With the current enum order, the two tables
	 * sent are GOALS and TASKS, both read with getUnsyncedRows2. The result is false if either
	 * call returns false.
	 */
	private boolean resendLocalChanges() {
		// for each table: send unsynced rows to the server and store the returned cloudID
		// (stops after the first two tables)
		boolean success = true;
        int tableCheck = 0;
		SyncTable[] values = SyncTable.values();

		for (SyncTable type : values) {

			Cursor newestUnsyncedRows;
			String tableName = tableName(type);
			String tableUrl = tableEndpoint(type);

			if (type == SyncTable.TASKS ||
					type == SyncTable.APPOINTMENTS ||
					type == SyncTable.GOALS ||
					type == SyncTable.CATEGORIES ||
					type == SyncTable.SPARETIME ||
					type == SyncTable.SUBTASKS ||
					type == SyncTable.ASS_ATTACHMENTS||
					type == SyncTable.ASS_NOTES ||
					type == SyncTable.ASS_CONTACTS ||
					type == SyncTable.ASS_LOCATION ||
					type == SyncTable.REMINDERS ||
					type == SyncTable.ASSIGNEDTIME ||
					type == SyncTable.APPOINTMENTS_GOOGLE ) {
				if (type == SyncTable.APPOINTMENTS_GOOGLE) {
                    cleanOrphanedRows();
                }
				newestUnsyncedRows = db.getUnsyncedRows2(tableName,
						lastSyncDate);
			} else {
                newestUnsyncedRows = db.getUnsyncedRows(tableName,
                        lastSyncDate);
            }
            // fetchMissing true lets a row upload its unsynced parent first. serverContactID false
            // leaves the exclude_GCM_RegID field out of the post.
            if (!sendRowsToCloud(newestUnsyncedRows, tableUrl, tableName,
                    true, false, false)) {
                success = false;
            }

            tableCheck++;
            if (tableCheck == 2) {
                break;
            }
		}

		return success;

	}

    /**
     * Index-to-name map of the cursor's columns. The index matches the one used with getString, so
     * cursorToJson can pair names with values.
     */
    public static SparseArray<String> getColumnNames(Cursor cursor) {
        SparseArray<String> columns = new SparseArray<>();

        int length = cursor.getColumnCount();
        for (int i = 0; i < length; i++) {
            columns.put(i, cursor.getColumnName(i));
        }

        return columns;
    }

    /**
     * URL-encodes each key and value in UTF-8 and joins them with "&". A null value becomes empty.
     * For example, [(email, "a b"), (x, null)] gives "email=a+b&x=". An empty list gives "".
     */
    public static String buildQueryString(
            List<AbstractMap.SimpleEntry<String, String>> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(
                    DateTimeUtils.nullToEmpty(entry.getValue()), "UTF-8"));
        }

        return result.toString();
    }

// ----- accounts -----
	public static SyncTable tableForName(String tableName) {
		for (SyncTable type : SyncTable.values()) {
			if (tableName.equals(type.toString())) {
				return type;
			}
		}
		return null;
	}

    /**
     * Reads an integer cloudUserID from the pull response. If the key is missing or not a number,
     * the exception is swallowed and the stored user id is left as it was.
     */
    private void handleCloudUserId(JSONObject from) {
        try {

            final String key = "cloudUserID";

            int cloudUserId = from.getInt(key);
            DateTimeUtils.logMessage("HANDLE CLOUD USER ID " + cloudUserId);
            settings.setCloudUserId(cloudUserId);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Posts the email Base64-encoded with Base64.DEFAULT, which appends a line break, together
     * with the product id. It returns true only for the exact reply "OK"; any other reply or
     * exception gives false.
     */
    public static boolean updatePurchase(String email, String productID) {
        try {

            JSONObject postParam = new JSONObject();
            byte[] base64 = Base64.encode(email.getBytes("UTF-8"), Base64.DEFAULT);

            postParam.put("email", new String(base64, "UTF-8"));
            postParam.put("productID", productID);

            String result = postJson(postParam, updatePurchaseUrl);
            if (result.equals("OK")) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Posts the credentials to loginUrl, with two extra fields when googlePlusSignUp is set. A
     * JSON reply whose token and refreshToken are both longer than 10 characters is persisted and
     * copied into the fields, and the method returns 0. A non-JSON reply maps to a code: ERROR
     * gives -1, WRONG PASSWORD or WRONG CREDENTIAL gives 1, EMAIL NOT FOUND gives 2, NO HASH SET
     * gives 3. Anything else gives -1.
     */
    private int registerCloudAccount(String email, String password,
                                     String username, boolean googlePlusSignUp) {
        try {
            List<AbstractMap.SimpleEntry<String, String>> params =
                    new ArrayList<>();
            params.add(new AbstractMap.SimpleEntry<>("email", email));
            params.add(new AbstractMap.SimpleEntry<>("password", password));
            params.add(new AbstractMap.SimpleEntry<>("fromMobile", "true"));

            if (googlePlusSignUp) {

                params.add(new AbstractMap.SimpleEntry<>("googlePlusSignIn", "true"));
                params.add(new AbstractMap.SimpleEntry<>("username", username));
            }

            String result = postForm(loginUrl, params);

            try {
                JSONObject myObj = new JSONObject(result);

                String key = "token";
                String key_r = "refreshToken";

                String token = myObj.getString(key);
                String refreshToken = myObj.getString(key_r);

                int cloudUserId = 0;

                if (myObj.has("user_id")) {
                    cloudUserId = myObj.getInt("user_id");
                }

                // Both checks must pass before the fields change. A valid token with a short
                // refresh token is persisted but still ends in -1.
                if (token != null && token.length() > 10) {
                    settings.setCloudToken(token);

                    if (refreshToken != null && refreshToken.length() > 10) {
                        settings.setCloudRefreshToken(refreshToken);

                        this.token = token;
                        this.refreshToken = refreshToken;

                        return 0;
                    }
                }

                if (cloudUserId > 0) {
                    settings.setCloudUserId(cloudUserId);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // the response is no JSON, check for error messages

                ErrorReporter.logMessage("LOGIN RESULT " + result);
                if (result.equals("ERROR")) {
                    return -1;
                } else if (result.equals("WRONG PASSWORD")) {
                    return 1;
                } else if (result.equals("WRONG CREDENTIAL")) {
                    return 1;
                } else if (result.equals("EMAIL NOT FOUND")) {
                    return 2;
                } else if (result.equals("NO HASH SET")) {
                    return 3;
                }

            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Stores a cloud id returned for a pushed row, but only if the text looks like an id. Values
     * are rejected when empty, LOGIN_FAILED, TOKEN OUTDATED, "0", starting with WRONG_TOKEN or
     * Error, or containing whitespace. So "Error: db" and "bad value" are dropped and "4711" is
     * kept. The two isotimer tables hand the id to CloudCalendarSync, and appointments_google is
     * not written here.
     */
    private void applySyncResult(String tableName, String rowId, String cloudId) {
        if (DateTimeUtils.isNotEmpty(cloudId) && !cloudId.equals("LOGIN_FAILED")
                && !cloudId.startsWith("WRONG_TOKEN")
                && !cloudId.equals("TOKEN OUTDATED") && !cloudId.startsWith("Error")
                && DateTimeUtils.countWhitespace(cloudId) == 0
                && !cloudId.equals("0")) {
            if (tableName.equals("isotimer_events")) {
                isoTimerSync.syncEventDeleted(DateTimeUtils.parseLongOrZero(rowId), cloudId);
            } else if (tableName.equals("isotimer_calendars")) {
                isoTimerSync.syncEventAdded(DateTimeUtils.parseLongOrZero(rowId), cloudId);
            } else if (!tableName.equals("appointments_google")) {
                db.setCloudId(tableName, rowId, cloudId);
            }
        }
    }

    /**
     * Called for every column of every outgoing row; it turns a local foreign key into the value
     * the server expects. A (table, column) pair not listed here, such as tasks.title, is returned
     * unchanged, and null becomes "". Category references recognised by PlanFuture.isCategoryKey
     * are stripped, resolved as categories and re-prefixed with "cat_", so the server can tell
     * them from goal ids. Some branches read another column, such as type or parent_type, from the
     * same cursor, so the cursor must still be on the row being converted.
     */
    private String resolveForeignKey(String parentId, String tableName,
                                     String columnName, Cursor cursor, boolean fetchMissing) {
        if (parentId == null) {
            return "";
        }
        if (tableName.equals("tasks")
                && columnName.equals("assGoalId")) {
            return resolveGoalId(parentId, fetchMissing);
        }
        if (tableName.equals("goals")
                && columnName.equals("parent")) {
            return resolveGoalId(parentId, fetchMissing);
        }
        if ((tableName.equals("ass_notes")
                || tableName.equals("ass_contacts")
                || tableName.equals("ass_attachments")
                || tableName.equals("ass_location") || tableName
                .equals("stickers"))
                && columnName.equals("parent")) {
            // For the attached-item tables, the row's own type column names the parent table, and
            // resolveIdForTable dispatches on it.
            String type = cursor.getString(cursor.getColumnIndex("type"));
            return resolveIdForTable(type, parentId, fetchMissing);
        }

        if (tableName.equals("subtasks")
                && columnName.equals("parent")) {
            return resolveTaskId(parentId, fetchMissing);
        }

        if (columnName.equals("assTaskId")
                && tableName.equals("appointments")) {
            return resolveTaskId(parentId, fetchMissing);
        }

        if (tableName.equals("reminders")
                && columnName.equals("parent")) {
            String type = cursor.getString(cursor.getColumnIndex("type"));
            // A reminder whose type is the calendar-provider table refers to a device calendar
            // event, so its cloud id comes from appointments_google rather than appointments.
            if (type.equals(EditAppointment.calendarProviderTable)) {
                return resolveGoogleAppointmentId(parentId, fetchMissing);
            }
            return resolveAppointmentId(parentId, fetchMissing);
        }
        if (tableName.equals("taskevents")) {
            if (columnName.equals("ass_rowid")) {
                // ass_rowid can point to either kind of event. CalendarStore decides which, and
                // the matching resolver is used.
                if (cloudIds.isIsoTimerEvent(parentId)) {
                    return resolveIsoTimerEvent(parentId);
                } else {
                    return resolveGoogleAppointmentId(parentId, fetchMissing);
                }
            } else if (columnName.equals("parent")) {
                return resolveTaskId(parentId, fetchMissing);
            }
        } else if (tableName.equals("goal_parents_app_cp")) {
            if (columnName.equals("assGoalId")) {
                if (PlanFuture.isCategoryKey(parentId)) {
                    return "cat_"
                            + resolveCategoryId(PlanFuture.stripCategoryPrefix(parentId),
                            fetchMissing);
                } else {
                    return resolveGoalId(parentId, fetchMissing);
                }
            }
        } else {
            if (tableName.equals("goal_spans") && columnName.equals("parent")) {
                if (PlanFuture.isCategoryKey(parentId)) {
                    return "cat_"
                            + resolveCategoryId(PlanFuture.stripCategoryPrefix(parentId), fetchMissing);
                } else {
                    return resolveGoalId(parentId, fetchMissing);
                }
            }
            if (tableName.equals("progress_reports")) {
                if (columnName.equals("parent")) {
                    String parentType = cursor.getString(cursor.getColumnIndex("parent_type"));
                    if (parentType.equals("tasks")) {
                        return resolveTaskId(parentId, fetchMissing);
                    } else if (parentType.equals("appointments")) {
                        return resolveAppointmentId(parentId, fetchMissing);
                    } else if (parentType.equals("notes")) {
                        return resolveNoteId(parentId, fetchMissing);
                    } else if (parentType.equals("type_diary")) {
                        return resolveNoteId(parentId, fetchMissing);
                    } else if (parentType.equals("goals")) {
                        return resolveGoalId(parentId, fetchMissing);
                    } else if (parentType.equals("subtasks")) {
                        return resolveSubtaskId(parentId, fetchMissing);
                    }
                }

            } else if (tableName.equals("progress_items")) {
                if (columnName.equals("parent")) {
                    return resolveProgressReportId(parentId, fetchMissing);
                }
            } else if (tableName.equals("assignedtime") && columnName.equals("goalID")) {
                if (PlanFuture.isCategoryKey(parentId)) {
                    return "cat_"
                            + resolveCategoryId(PlanFuture.stripCategoryPrefix(parentId), fetchMissing);
                }
                parentId = resolveGoalId(parentId, fetchMissing);
            }
        }

        return parentId;
    }

    private String nullToEmpty(String s) {
        if (s == null) {
            s = "";
        }
        return s;
    }

    /**
     * Runs after both the pull and the push, whether or not either succeeded, so new sharings are
     * checked on every full sync.
     */
    private void finishSync() {
        SharingsLogHelper.checkNewSharings(context, db, settings, localStore);
    }


	/**
	 * Local appointment id to cloud id. Empty and "0" mean no reference and give "". When no cloud
	 * id is stored and fetchMissing is set, fetchMissingRow uploads the row; the server's reply is
	 * stored by applySyncResult, so reading getCloudId again returns the new id.
	 */
	private String resolveAppointmentId(String appointmentId_, boolean fetchMissing) {
		if (DateTimeUtils.isNotEmpty(appointmentId_) && !appointmentId_.equals("0")) {
			String cloudId = db.getCloudId(
					"appointments", appointmentId_);
			if (!(cloudId == null) && cloudId.length() != 0) {
				return cloudId;
			} else if (fetchMissing
					&& fetchMissingRow(appointmentId_, SyncTable.APPOINTMENTS, false)) {
				return db.getCloudId("appointments",
						appointmentId_);
			}

		}

		return "";
	}

    /**
     * Normalises the server's weekday flags. null and "0" give "false"; "1" and "true" give
     * "true"; any other text, such as "yes" or "TRUE", gives "false".
     */
    private String toBooleanString(String value) {
        if (value == null) {
            return "false";
        }
        if (value.equals("0")) {
            return "false";
        }
        if (value.equals("1")) {
            return "true";
        }
        if (value.equals("true")) {
            return "true";
        }
        if (!value.equals("true")) {
            return "false";
        }
        if (value.equals("false")) {
            return "false";
        }
        return value;
    }

    /**
     * Cloud id of a calendar-provider event, or "" without calendar permission. The cache is
     * checked first, then appointments_google. On a miss with fetchMissing, storeGoogleEventIds
     * writes a local row with the event details, and fetchMissingRow posts it through
     * sendGoogleAppointment, which saves the returned cloud id for the re-read.
     */
    private String resolveGoogleAppointmentId(String appointmentId, boolean fetchMissing) {
        if (! googleSyncEnabled) {
            return "";
        }
        if (idCache.containsKey(appointmentId)) {
            return idCache.get(appointmentId);
        } else {
            if (DateTimeUtils.isNotEmpty(appointmentId) && !appointmentId.equals("0")) {
                String googleId = db.getGoogleCloudId(appointmentId);
                if (DateTimeUtils.isNotEmpty(googleId)) {
                    idCache.put(appointmentId, googleId);
                    return googleId;
                } else if (fetchMissing) {
                    storeGoogleEventIds(appointmentId);
                    if (fetchMissingRow(appointmentId, SyncTable.APPOINTMENTS_GOOGLE, false)) {
                        String cloudId = db.getGoogleCloudId(appointmentId);
                        if (DateTimeUtils.isNotEmpty(cloudId)) {
                            idCache.put(appointmentId, cloudId);
                        }
                        return cloudId;
                    }
                }
            }
        }

        return "";
    }

    /**
     * Goes the opposite way to the other resolveXxxId methods: it maps a cloud id to a local
     * appointment id through getAppointmentIdByCloudId. It reads only the local database.
     */
    private String resolveReminderId(String cloudId, boolean fetchMissing) {
        if (!(cloudId == null) && cloudId.length() > 0) {
            String localId;

            localId = db.getAppointmentIdByCloudId(cloudId);
            if (!(localId == null) && localId.length() != 0) {
                return localId;
            }
        }
        return "";
    }

    /**
     * Local category id to cloud id, with the same empty, "0" and upload-on-miss rules as
     * resolveAppointmentId.
     */
    private String resolveCategoryId(String categoryId, boolean fetchMissing) {
        if (DateTimeUtils.isNotEmpty(categoryId) && !categoryId.equals("0")) {
            String cloudId = db.getCloudId(
                    "categories", categoryId);
            if (DateTimeUtils.isNotEmpty(cloudId)) {
                return cloudId;
            } else if (fetchMissing
                    && fetchMissingRow(categoryId, SyncTable.CATEGORIES, false)) {
                return db.getCloudId("categories",
                        categoryId);
            }

        }
        return "";
    }

    /**
     * Cloud id of an isotimer event, taken entirely from CloudCalendarSync.
     */
    private String resolveIsoTimerEvent(String appointmentId_) {
        return isoTimerSync.getCloudEventId(appointmentId_);
    }

    private String resolveNoteId(String noteId, boolean fetchMissing) {
        if (DateTimeUtils.isNotEmpty(noteId) && !noteId.equals("0")) {
            String cloudId = db.getCloudId(
                    "notes", noteId);
            if (!(cloudId == null) && cloudId.length() != 0) {
                return cloudId;
            } else if (fetchMissing
                    && fetchMissingRow(noteId, SyncTable.NOTES, false)) {
                return db.getCloudId("notes", noteId);
            }
        }
        return "";
    }

    /**
     * Unlike the other resolvers, a null from getCloudId after an upload becomes "" here.
     */
    private String resolveProgressReportId(String parentId, boolean fetchMissing) {
        if (DateTimeUtils.isNotEmpty(parentId) && !parentId.equals("0")) {
            String cloudId = db.getCloudId(
                    "progress_reports", parentId);
            if (!(cloudId == null) && cloudId.length() != 0) {
                return cloudId;
            } else if (fetchMissing
                    && fetchMissingRow(parentId, SyncTable.PROGRESSREPORTS, false)) {
                return DateTimeUtils.nullToEmpty(db.getCloudId("progress_reports",
                        parentId));
            }
        }
        return "";
    }

    private String resolveSubtaskId(String subtaskId_, boolean fetchMissing) {
        if (DateTimeUtils.isNotEmpty(subtaskId_) && !subtaskId_.equals("0")) {
            String cloudId = db.getCloudId(
                    "subtasks", subtaskId_);
            if (!(cloudId == null) && cloudId.length() != 0) {
                return cloudId;
            } else if (fetchMissing
                    && fetchMissingRow(subtaskId_, SyncTable.SUBTASKS, false)) {
                return db.getCloudId("subtasks",
                        subtaskId_);
            }
        }
        return "";
    }

    /**
     * One pull request with no table, so fetchFromCloud sends the global lastSyncDate under the
     * tasks date key. The tables are applied in a fixed order: goals before tasks, so assGoalId
     * lookups find local rows instead of fetching them. Tasks and appointments come before
     * subtasks, attachments, reminders and task events, which point at them. Each receive* method
     * runs even after an earlier one fails.
     */
    private boolean receiveFromCloudStep() {
        DateTimeUtils.logMessage("START receiveFromCloud");
        boolean success = true;
        JSONObject cloudJson = fetchFromCloud(syncUrl, null, "", false);
        DateTimeUtils.logMessage("RESPONSE receiveFromCloud  cloudJson: " + cloudJson);

        if (cloudJson != null) {
            // every table is handled, a failure only marks the whole step as failed

            if (!receiveGoals(cloudJson, true)) {
                success = false;
            }

            if (!receiveTasks(cloudJson, true)) {
                success = false;
            }

            if (!receiveAppointments(cloudJson, true)) {
                success = false;
            }

            if (googleSyncEnabled && !receiveGoogleAppointments(cloudJson, true)) {
                success = false;
            }

            if (!receiveSpareTimes(cloudJson)) {
                success = false;
            }

            if (!receiveNotes(cloudJson)) {
                success = false;
            }

            if (!receiveCategories(cloudJson)) {
                success = false;
            }

            if (!receiveAssignedTimes(cloudJson)) {
                success = false;
            }

            if (!receiveAssNotes(cloudJson, true)) {
                success = false;
            }

            if (contactsEnabled && !receiveAssContacts(cloudJson, true)) {
                success = false;
            }

            if (!receiveAssAttachments(cloudJson, true)) {
                success = false;
            }

            if (!receiveAssLocations(cloudJson, true)) {
                success = false;
            }

            if (!receiveSubtasks(cloudJson, true)) {
                success = false;
            }

            if (!receiveTaskEvents(cloudJson, true)) {
                success = false;
            }

            if (!receiveSharings(cloudJson, true)) {
                success = false;
            }

            if (!receiveSharingsLog(cloudJson, true)) {
                success = false;
            }

            DateTimeUtils.logMessage("sendBroadcastSyncReceivedEnd_Tasks");
            // Sent midway, so listeners can refresh task views before the slower remaining tables
            // are applied. Both broadcasts use the same action and differ only in the extra key.
            sendBroadcastSyncReceivedEndTasks();

            if (!receiveGoalSpans(cloudJson, true)) {
                success = false;
            }

            if (!receiveReminders(cloudJson, true)) {
                success = false;
            }

            if (!receiveGoalParents(cloudJson, true)) {
                success = false;
            }

            if (!receiveBirthdays(cloudJson, true)) {
                success = false;
            }

            if (!isoTimerSync.applyCalendars(cloudJson, true)) {
                success = false;
            }

            if (!isoTimerSync.applyEvents(cloudJson, true)) {
                success = false;
            }

            if (!receiveStickers(cloudJson, true)) {
                success = false;
            }

            if (!receiveProgressReports(cloudJson, true)) {
                success = false;
            }

            if (!receiveProgressItems(cloudJson, true)) {
                success = false;
            }

            // The user id is stored after all tables, and the final broadcast follows it.
            handleCloudUserId(cloudJson);
            sendBroadcastSyncReceivedEnd();

        }
        return success;
    }

    /**
     * Writes an appointments_google row with an empty cloud id from the CalendarStore's event id
     * and details. getEventDetails returns title, start and end at indexes 0, 1 and 2. Nothing is
     * written without calendar permission or a store.
     */
    private void storeGoogleEventIds(String appointmentId) {
        if (cloudIds != null && appointmentId != null && googleSyncEnabled) {
            String eventGoogleId = cloudIds.getEventGoogleId(appointmentId);
            String[] details = cloudIds.getEventDetails(appointmentId);
            String title = details[0];
            String start = details[1];
            String end = details[2];
            db.saveGoogleAppointment(appointmentId, "", eventGoogleId, title, start, end);

        }
    }

	/**
	 * Maps a database table name to the SyncTable that fetchMissingFromCloud understands, for six
	 * tables only. Any other name gives null.
	 */
	private SyncTable tableTypeForName(String tableName) {
		if (tableName.equals("tasks")) {
			return SyncTable.TASKS;
		} else if (tableName.equals("appointments")) {
			return SyncTable.APPOINTMENTS;
		} else if (tableName.equals("goals")) {
			return SyncTable.GOALS;
		} else if (tableName.equals("notes")) {
			return SyncTable.NOTES;
		} else if (tableName.equals("subtasks")) {
			return SyncTable.SUBTASKS;
        } else if (tableName.equals("progress_reports")) {
            return SyncTable.PROGRESSREPORTS;
		}
		return null;
	}

    /**
     * UTF-8 bytes, Base64.DEFAULT, back to a String, so the result ends with a line break. An
     * empty or null input gives "", and an encoding failure gives "ERROR", which registerAccount
     * would then send as the value.
     */
    private String base64Encode(String email) {
        String emailBase64 = "";
        if (DateTimeUtils.isNotEmpty(email)) {
            try {
                byte[] text = email.getBytes("UTF-8");
                byte[] base64 = Base64.encode(text, Base64.DEFAULT);
                emailBase64 = new String(base64, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return "ERROR";
            }
        }
        return emailBase64;
    }

    /**
     * Declaration order matters: buildBatch, applyRowsFromCloud and resendLocalChanges walk
     * values() in this order. The constant names are what tableForName matches.
     */
    public enum SyncTable {
        GOALS, TASKS, APPOINTMENTS, APPOINTMENTS_GOOGLE, SPARETIME, NOTES, CATEGORIES,
        ASSIGNEDTIME, ASS_NOTES, ASS_CONTACTS, ASS_ATTACHMENTS, ASS_LOCATION, SUBTASKS,
        GOALSPANS, REMINDERS, TASKEVENTS, GOALPARENTS, BIRTHDAYS, ISOTIMER_EVENTS,
        ISOTIMER_CALENDARS, STICKERS, PROGRESSREPORTS, PROGRESSITEMS, SHARINGS, SHARINGS_LOG
    };

    /**
     * Database table name for each constant. null, or any constant not listed, falls back to
     * "tasks".
     */
    public static String tableName(SyncTable table) {

        if (table == SyncTable.TASKS) {
            return "tasks";
        } else if (table == SyncTable.APPOINTMENTS) {
            return "appointments";
        } else if (table == SyncTable.GOALS) {
            return "goals";
        } else if (table == SyncTable.SPARETIME) {
            return "sparetime";
        } else if (table == SyncTable.ASSIGNEDTIME) {
            return "assignedtime";
        } else if (table == SyncTable.ASS_NOTES) {
            return "ass_notes";
        } else if (table == SyncTable.CATEGORIES) {
            return "categories";
        } else if (table == SyncTable.NOTES) {
            return "notes";
        } else if (table == SyncTable.ASS_CONTACTS) {
            return "ass_contacts";
        } else if (table == SyncTable.ASS_ATTACHMENTS) {
            return "ass_attachments";
        } else if (table == SyncTable.ASS_LOCATION) {
            return "ass_location";
        } else if (table == SyncTable.SUBTASKS) {
            return "subtasks";
        } else if (table == SyncTable.GOALSPANS) {
            return "goal_spans";
        } else if (table == SyncTable.REMINDERS) {
            return "reminders";
        } else if (table == SyncTable.TASKEVENTS) {
            return "taskevents";
        } else if (table == SyncTable.APPOINTMENTS_GOOGLE) {
            return "appointments_google";
        } else if (table == SyncTable.GOALPARENTS) {
            return "goal_parents_app_cp";
        } else if (table == SyncTable.BIRTHDAYS) {
            return "birthdays";
        } else if (table == SyncTable.STICKERS) {
            return "stickers";
        } else if (table == SyncTable.ISOTIMER_EVENTS) {
            return "isotimer_events";
        } else if (table == SyncTable.ISOTIMER_CALENDARS) {
            return "isotimer_calendars";
        } else if (table == SyncTable.PROGRESSREPORTS) {
            return "progress_reports";
        } else if (table == SyncTable.PROGRESSITEMS) {
            return "progress_items";
        } else if (table == SyncTable.SHARINGS) {
            return "sharings";
        } else if (table == SyncTable.SHARINGS_LOG) {
            return "sharings_log";
        }

        return "tasks";
    }



	/**
	 * Wraps the batch with email, token and the current clock, posts it to syncBatchUrl, and reads
	 * the reply. TOKEN OUTDATED, and WRONG_TOKEN if the refresh works, retry once with
	 * tokenRefreshed true. The retry builds a new envelope, so it carries the refreshed token. A
	 * failed WRONG_TOKEN refresh disables cloud sync. "Error", an empty body or unparsable JSON
	 * give false. Otherwise the returned cloud ids and the server timestamp are applied and the
	 * method returns true.
	 */
	public boolean postCommand(JSONObject myObj_, boolean tokenRefreshed) {
		try {
			JSONObject postParam = new JSONObject();
			postParam.put("email", userEmail);

			postParam.put("token", token);

			postParam.put("myBatch", myObj_);

			postParam.put("clockSyncDate",
					DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));

			CloudResponse res = postJsonResponse(postParam, syncBatchUrl);
			if (DateTimeUtils.isNotEmpty(res.message)) {
                if (res.message.equals("TOKEN OUTDATED")) {
					if (!tokenRefreshed) {
                        if (sendRefreshToken()) {
							return postCommand(myObj_, true);
						}
					}
					return false;

                } else if (res.message.startsWith("WRONG_TOKEN")) {
					if (!tokenRefreshed && sendRefreshToken()) {

						return postCommand(myObj_, true);

					}

					disableCloudSync();
					return false;

				} else if (res.message.equalsIgnoreCase("Error")) {

					return false;
				} else {
                    if (res.json == null) {
						return false;
					}
                    applyRowsFromCloud(res.json);
                    saveRemoteTimestamp(res.json);

				}
				return true;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

    /**
     * Dispatches a type value, which is a table name, to its local-to-cloud resolver. type_diary
     * rows live in notes, and the two calendar tables use their own resolvers. An unknown type
     * gives "". type must not be null.
     */
    public String resolveIdForTable(String type, String elementId,
                                    boolean fetchMissing) {
        if (type.equals("tasks")) {
            return resolveTaskId(elementId, fetchMissing);
        } else if (type.equals("appointments")) {
            return resolveAppointmentId(elementId, fetchMissing);
        } else if (type.equals("notes")) {
            return resolveNoteId(elementId, fetchMissing);
        } else if (type.equals("type_diary")) {
            return resolveNoteId(elementId, fetchMissing);
        } else if (type.equals("goals")) {
            return resolveGoalId(elementId, fetchMissing);
        } else if (type.equals("subtasks")) {
            return resolveSubtaskId(elementId, fetchMissing);
        } else if (type.equals(EditAppointment.isotimerTable)) {
            return resolveIsoTimerEvent(elementId);
        } else if (type.equals(EditAppointment.calendarProviderTable)) {
            return resolveGoogleAppointmentId(elementId, fetchMissing);
        }

        return "";
    }

    /**
     * Like postJson but also sends accept-charset UTF-8, and keeps both the raw body and its
     * parse. If the request threw, message stays null and the parse fails, so json is null.
     * Plain-text replies such as "TOKEN OUTDATED" also leave json null, which is why postCommand
     * checks message first.
     */
    public CloudResponse postJsonResponse(JSONObject postParam, String myUrl) {
        InputStream is = null;
        CloudResponse res = new CloudResponse();
        try {
            URL url = new URL(myUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("accept-charset", "UTF-8");

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            String outputString = postParam.toString();

            writer.write(outputString);
            writer.flush();
            writer.close();
            os.close();

            conn.connect();
            conn.getResponseCode();

            is = conn.getInputStream();

            res.message = DateTimeUtils.readStream(is, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            JSONObject json = new JSONObject(res.message);
            res.json = json;
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("resObj ", "RES OBJ " + res.message);
            Log.d("ERROR URL  ", "ERROR URL " + myUrl);

            res.json = null;
        }
        return res;
    }

    /**
     * Pull request with form parameters. For syncUrl it sends one table's last sync date, or the
     * global date when table is null. For the fetch-by-id URL it sends the table name and cloud
     * id. Token problems retry once after a refresh. WRONG_TOKEN without a working refresh, and
     * EMAIL NOT FOUND, disable sync and give null. "[]", an empty body and unparsable text also
     * give null.
     */
    public JSONObject fetchFromCloud(String url,
                                     SyncTable table, String cloudId, boolean tokenRefreshed) {
        ArrayList<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<>();

        if (url.equals(syncUrl)) {
            if (table != null) {
                String currentTableLastSyncDate = "";

                // The isotimer tables are always pulled from the sentinel date, so their full
                // history is requested each time instead of a per-table date.
                if (table == SyncTable.ISOTIMER_CALENDARS ||
                        table == SyncTable.ISOTIMER_EVENTS) {
                    currentTableLastSyncDate = "2010-01-01 00:00:00";
                } else {
                    currentTableLastSyncDate = db.getLastCloudSyncDate(tableName(table));

                }
                params.add(new AbstractMap.SimpleEntry<>(getSyncDateKey(table),
                        currentTableLastSyncDate));
            } else {
                params.add(new AbstractMap.SimpleEntry<>(getSyncDateKey(SyncTable.TASKS),
                        lastSyncDate));
            }
        } else if (url.equals(syncFetchByCloudIdUrl)) {
            params.add(new AbstractMap.SimpleEntry<>("table", tableName(table)));
            params.add(new AbstractMap.SimpleEntry<>("cloudID", cloudId));

        }

        params.add(new AbstractMap.SimpleEntry<>("email", userEmail));
        params.add(new AbstractMap.SimpleEntry<>("token", token));

        params.add(new AbstractMap.SimpleEntry<>("bugsFixed1", "yes"));
        params.add(new AbstractMap.SimpleEntry<>("clockSyncDate", DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true)));

        InputStream is = null;
        String resultString;

        try {
            URL server = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) server
                    .openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            String query = buildQueryString(params);
            String outputString = query;
            writer.write(outputString);
            writer.flush();
            writer.close();
            os.close();

            conn.connect();
            conn.getResponseCode();

            is = conn.getInputStream();

            resultString = DateTimeUtils.readStream(is, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
            resultString = "";
        } catch (Exception e) {
            e.printStackTrace();
            logError(e);
            return null;

        } finally {
            try {
                if (is != null) {
                    is.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (DateTimeUtils.isNotEmpty(resultString)) {
            if (resultString.equals("TOKEN OUTDATED")) {
                DateTimeUtils.logMessage("TOKEN OUTDATED tokenRefreshed " + tokenRefreshed);
                // A TOKEN OUTDATED reply whose refresh fails, or that was already retried, falls
                // through to the JSON parse, fails there, and ends in null. Sync is not disabled
                // in this case.
                if (!tokenRefreshed) {
                    if (sendRefreshToken()) {
                        return fetchFromCloud(url, table, cloudId, true);
                    }
                }

            } else if (resultString.startsWith("WRONG_TOKEN")) {
                DateTimeUtils.logMessage("WRONG_TOKEN");
                if (!tokenRefreshed) {
                    if (sendRefreshToken()) {
                        return fetchFromCloud(url, table, cloudId, true);
                    }
                }
                // token is wrong and refreshing it failed
                disableCloudSync();
                return null;

            } else if (resultString.equals("EMAIL NOT FOUND")) {
                disableCloudSync();
                DateTimeUtils.logMessage("getDataFromCloud EMAIL NOT FOUND");
                return null;

            }

            DateTimeUtils.logMessage("result " + resultString);

            if (resultString.equals("[]")) {
                return null;
            }

            try {
                return new JSONObject(resultString);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }
        return null;
    }

    public void sendBroadcastSyncReceivedEnd() {
        Intent i = new Intent("com.selnevik.egoTimer.BROADCAST_CLOUD_COMPLETE");
        Bundle b = new Bundle();
        b.putString("SyncReceivedEnd", "SyncReceivedEnd");
        i.putExtras(b);
        context.sendBroadcast(i);
    }

    public void sendBroadcastSyncReceivedEndTasks() {
        Intent i = new Intent("com.selnevik.egoTimer.BROADCAST_CLOUD_COMPLETE");
        Bundle b = new Bundle();
        b.putString("SyncReceivedEndTasks", "SyncReceivedEndTasks");
        i.putExtras(b);
        context.sendBroadcast(i);
    }

    /**
     * Succeeds only on the exact reply "RESULT_OK". TOKEN OUTDATED gets one refresh and one retry
     * with the same postParam. That object still holds the old token, because the refresh updates
     * only the fields.
     */
    public boolean postSimpleCommand(String myUrl, JSONObject postParam,
                                     boolean tokenRefreshed) {
        String res = postJson(postParam, myUrl);

        if (res != null) {
            if (res.equals("RESULT_OK")) {
                return true;
            } else if (res.equals("TOKEN OUTDATED")) {
                if (!tokenRefreshed) {
                    if (sendRefreshToken()) {
                        return postSimpleCommand(myUrl, postParam, true);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Gated by debugMode; the report is sent under the email stored in settings, not userEmail.
     */
    public void logError(Exception e) {
        if (debugMode) {
            String email = settings.getLoginEmail();
            sendErrorReport(context, e, email);
        }

    }

    /**
     * Turns each row into a JSON object with every column read as a string and passed through
     * resolveForeignKey. For example, a task row with assGoalId "5" whose goal has cloud id "812"
     * is sent with assGoalId "812". With fetchMissing, resolving a column can upload that parent
     * in the middle of the loop. The cursor is closed here. An exception gives null.
     */
    public JSONArray cursorToJson(
            Cursor res, String tableUrl, String tableName,
            boolean fetchMissing) {

        JSONArray resultSet = new JSONArray();

        if (!(res == null)) {
            try {
                if (res.getCount() > 0) {

                    SparseArray<String> columns = getColumnNames(res);
                    int size = columns.size();

                    res.moveToFirst();

                    while (res.isAfterLast() == false) {
                        JSONObject rowObject = new JSONObject();

                        for (int i = 0; i < size; i++) {
                            String col = columns.get(i);

                            String element = res.getString(i);
                            element = resolveForeignKey(element, tableName, col,
                                    res, fetchMissing);
                            rowObject.put(col, element);
                        }
                        resultSet.put(rowObject);
                        res.moveToNext();
                    }
                }
                res.close();
            } catch (Exception er) {
                er.printStackTrace();
                logError(er);
                resultSet = null;
            }
        }

        return resultSet;
    }

    /**
     * Unsynced ass_contacts rows since lastSyncDate, built from the device contacts rather than
     * the table's columns.
     */
    public JSONArray contactsJson(boolean fetchMissing) {
        return cursorToContactArray(
                db.getUnsyncedRows2("ass_contacts",
                        lastSyncDate), contentResolver, fetchMissing);
    }

    /**
     * Reloads the refresh token from settings, posts it with the email, and parses the new pair.
     * TOKEN NOT FOUND and EMAIL NOT FOUND disable cloud sync; ERROR only gives false. On success
     * both tokens, each longer than 10 characters, are persisted and copied into the fields, so
     * requests built afterwards use them. An empty or non-JSON reply fails the parse and gives
     * false.
     */
    public boolean sendRefreshToken() {
        refreshToken = settings.getCloudRefreshToken();

        DateTimeUtils.logMessage("sendRefreshToken");

        JSONObject postParam = new JSONObject();
        try {
            postParam.put("email", userEmail);
            postParam.put("token_r", refreshToken);

        } catch (Exception e) {
            e.printStackTrace();
        }

        String result = postJson(postParam, refreshTokenUrl);

        if (DateTimeUtils.isNotEmpty(result)) {
            boolean disableSynchronizeWithCloud = false;
            if (result.equals("TOKEN NOT FOUND")) {
                disableSynchronizeWithCloud = true;
            } else if (result.equals("EMAIL NOT FOUND")) {
                disableSynchronizeWithCloud = true;
            } else {
                if (result.equals("ERROR")) {
                    return false;
                }
            }

            if (disableSynchronizeWithCloud) {
                disableCloudSync();
                return false;
            }
        }


        JSONObject resObj;
        try {
            resObj = new JSONObject(result);
            String key = "token";
            String key_r = "refreshToken";

            String token = resObj.getString(key);
            String refreshToken = resObj.getString(key_r);

            if (token != null && token.length() > 10) {
                settings.setCloudToken(token);

                if (refreshToken != null && refreshToken.length() > 10) {
                    settings.setCloudRefreshToken(refreshToken);

                    this.token = token;
                    this.refreshToken = refreshToken;

                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            logError(e);

        }


        return false;
    }


    /**
     * Posts each row of the cursor separately to tableUrl and stores the reply through
     * applySyncResult under the row's _id. It returns false only for a null cursor or an
     * exception. Replies that are errors are filtered out by applySyncResult and do not fail the
     * call. On TOKEN OUTDATED, the recursive call starts again at moveToFirst, so rows already
     * sent are posted again. The cursor is closed by whichever call finishes.
     */
    public boolean sendRowsToCloud(Cursor res, String tableUrl,
                                   String tableName, boolean fetchMissing, boolean serverContactID,
                                   boolean tokenRefreshed) {

        if (res == null) {
            return false;
        }
        try {
            res.moveToFirst();

            if (res.getCount() > 0) {

                while (res.isAfterLast() == false) {
                    JSONObject rowObject = new JSONObject();

                    // Contact rows are built from the device contacts. If contactToJson returns
                    // null, myList is sent as JSON null.
                    if (tableName.equals("ass_contacts")) {
                        rowObject = contactToJson(res, contentResolver, fetchMissing);
                    } else {
                        SparseArray<String> columns = getColumnNames(res);
                        int size = columns.size();
                        for (int i = 0; i < size; i++) {
                            String col = columns.get(i);
                            String str = res.getString(i);
                            str = res.getString(i);
                            str = resolveForeignKey(str, tableName, col, res,
                                    fetchMissing);
                            rowObject.put(col, str);
                        }
                    }
                    String sqliteId = res.getString(res.getColumnIndex("_id"));
                    JSONObject postParams = new JSONObject();
                    postParams.put("email", userEmail);
                    postParams.put("token", token);
                    postParams.put("myList", rowObject);
                    postParams.put("clockSyncDate", DateTimeUtils
                            .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));

                    // When set, the device's stored GCM token is sent so the server can leave this
                    // device out; syncTable and fetchMissingRow set it.
                    if (serverContactID) {
                        postParams.put("exclude_GCM_RegID", settings.getGcmTokenForDevice());
                    }

                    String resultFromCloud = postJson(postParams, tableUrl);

                    if (DateTimeUtils.isNotEmpty(resultFromCloud)) {
                        resultFromCloud = resultFromCloud.trim();

                        if (resultFromCloud.equals("TOKEN OUTDATED")) {

                            if (!tokenRefreshed) {
                                if (sendRefreshToken()) {
                                    return sendRowsToCloud(res, tableUrl, tableName, fetchMissing, serverContactID, true);
                                }
                            }
                        } else {
                            applySyncResult(tableName, sqliteId, resultFromCloud);
                        }
                    }

                    res.moveToNext();

                }

            }
            res.close();
            return true;
        } catch (Exception er) {
            er.printStackTrace();
            logError(er);
            res.close();
            return false;
        }
    }


    /**
     * Cloud-to-local direction for parent references in received rows. Empty or "0" ids, and a
     * null or empty parent table, give "". isotimer events go through CloudCalendarSync,
     * calendar-provider parents through resolveReminderId, type_diary parents through the notes
     * table, and everything else through resolveRowId.
     */
    public String resolveParentId(String parentRowId, String parentTableName, boolean fetchMissing) {
        if (!DateTimeUtils.isNotEmpty(parentRowId)
        		|| parentRowId.equals( "0")) {
            return "";
        } else {
        	if ((parentTableName !=null) && (parentTableName.length() > 0)) {
        		if (parentTableName.equals("isotimer_events")) {
        			return isoTimerSync.getEventId(parentRowId, fetchMissing);
        		} else if (parentTableName.equals(EditAppointment.calendarProviderTable)) {
                    return resolveReminderId(parentRowId, fetchMissing);
                } else if (parentTableName.equals("type_diary")) {
                    return resolveRowId(parentRowId, "notes", fetchMissing);
                } else {
        			return resolveRowId(parentRowId, parentTableName, fetchMissing);

        		}
        	}

            return "";
        }

    }


    /**
     * Uploads one calendar-provider event as a new appointments_google row, with title, start and
     * end from CalendarStore and the sentinel date. The reply is stored as its cloud id when
     * calendar permission is present. It returns true once the post is done, even if the reply was
     * empty. It returns false when the event has no row or something throws.
     */
    public boolean sendGoogleAppointment(String appointmentId, boolean tokenRefreshed) {
        String urlStr = syncAppointmentsGoogleUrl;

        Cursor cursor = cloudIds.getEventCursor(appointmentId);
        String googleId = cloudIds.getEventGoogleId(appointmentId);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String start = cursor.getString(cursor.getColumnIndex("dtstart"));
                String end = cursor.getString(cursor.getColumnIndex("dtend"));


                cursor.close();
                try {
                    JSONObject rowObject = new JSONObject();
                    rowObject.put("cloudID", "");
                    rowObject.put("googleID", googleId);
                    rowObject.put("status", "new");
                    rowObject.put("title", title);
                    rowObject.put("startMillis", start);
                    rowObject.put("endMillis", end);
                    rowObject.put("date", "2010-01-01 00:00:00");

                    JSONObject postParams = new JSONObject();
                    postParams.put("email", userEmail);
                    postParams.put("token", token);
                    postParams.put("myList", rowObject);

                    String resultFromCloud = postJson(postParams, urlStr);

                    if (DateTimeUtils.isNotEmpty(resultFromCloud)) {
                        resultFromCloud = resultFromCloud.trim();

                        if (resultFromCloud.equals("TOKEN OUTDATED")) {
                            if (!tokenRefreshed) {
                                if (sendRefreshToken()) {
                                    return sendGoogleAppointment(appointmentId, true);
                                }
                            }
                        } else {
                            if (googleSyncEnabled) {
                                db.saveGoogleAppointment(appointmentId, resultFromCloud, googleId, title, start, end);
                            }
                        }
                    }


                    return true;

                } catch (Exception e) {

                    e.printStackTrace();
                    logError(e);
                    return false;

                }
            }

            cursor.close();
        }

        return false;
    }



	/**
	 * Needs a stored email and token, otherwise nothing is sent. Pull comes before push, so
	 * received rows are saved before local changes go out. A failed batch is retried through
	 * resendLocalChanges, and if that succeeds the run counts as successful. lastSyncDate is not
	 * advanced here; updateLastSyncDate does that.
	 */
	public boolean synchronizeAll() {
	    DateTimeUtils.logMessage("synchronizeAll");
		boolean success = true;
		if (!DateTimeUtils.isNotEmpty(userEmail) || !DateTimeUtils.isNotEmpty(token)) {
			return false;
		}

        lastSyncDate = settings.getLastCloudSync(true);
        DateTimeUtils.logMessage("lastSyncDate " + lastSyncDate);

        isoTimerSync.setLastSyncDate(lastSyncDate);

		if (!receiveFromCloudStep()) {
			success = false;
			DateTimeUtils.logMessage("PROBLEM RECEIVE FROM CLOUD");
		}

		if (!sendBatchToCloud()) {
			success = false;
			DateTimeUtils.logMessage("PROBLEM sendBatchToCloud");
			if (resendLocalChanges()) {
				success = true;
				DateTimeUtils.logMessage("PROBLEM sendBatchToCloud RESOLVED");
			}

		}

        finishSync();
        DateTimeUtils.logMessage("END OF CLOUD SYNC " + success);
		return success;

	}

    /**
     * Push only: sends one table's unsynced rows one by one with the device's GCM token excluded.
     * The isotimer tables are skipped and reported as successful.
     */
    public boolean syncTable(SyncTable table) {
        boolean success = false;

        lastSyncDate = settings.getLastCloudSync(true);

        String tableName = tableName(table);
        String tableUrl = tableEndpoint(table);
        if (table != SyncTable.ISOTIMER_EVENTS &&
                table != SyncTable.ISOTIMER_CALENDARS) {
            Cursor newestUnsyncedRows;
            newestUnsyncedRows = db.getUnsyncedRows(tableName,
                    lastSyncDate);
            success = sendRowsToCloud(newestUnsyncedRows, tableUrl, tableName,
                    true, true, false);
        } else {
            success = true;
        }

        return success;

    }

    /**
     * Stores the next sync start as the server timestamp, or the device time when none was
     * received, minus five minutes. For example, 12:00:00 becomes 11:55:00. The next pull window
     * overlaps the last one, and rows seen twice are handled by the per-row date check in the
     * receive methods.
     */
    public void updateLastSyncDate() {
        String currentDate = "";
        if (DateTimeUtils.isNotEmpty(remoteTimestamp)) {
            DateTimeUtils.logMessage("RRR remoteTimestamp " + remoteTimestamp);
            currentDate = remoteTimestamp;
        } else {
            currentDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        }
        DateTimeUtils.logMessage("RRR UPDATE LAST SYNC DATE BEFORE POSTP MIN: " + currentDate);
        int backTime = -5;
        currentDate = DateTimeUtils.addMinutes(backTime, currentDate, "yyyy-MM-dd HH:mm:ss");

        DateTimeUtils.logMessage("RRR UPDATE LAST SYNC DATE " + currentDate);
        settings.setLastCloudSync(currentDate);
    }



	/**
	 * Applies each received appointment unless getItemDate already holds a date for that cloud id
	 * and isDateStringNotBefore(storedDate, incomingDate) is false. The variable cloudDate is the
	 * date stored locally. Task and goal references are turned from cloud ids into local ids, and
	 * the row is saved. Any missing key or failed lookup aborts the rest of the array and gives
	 * false.
	 */
	public boolean receiveAppointments(JSONObject result, boolean fetchMissing) {
		try {

			JSONArray elements = result.getJSONArray("appointments");

			for (int i = 0;i < elements.length(); i++) {

				JSONObject obj = elements.getJSONObject(i);

				String date = obj.getString("date");
				String cloudID = obj.getString("_id");
				String cloudDate = db.getItemDate("appointments", cloudID);
				// The sentinel date means no usable local date is stored, so the row is applied
				// without comparing dates.
				if (cloudDate.equals("2010-01-01 00:00:00")) {

				} else {
					if (! DateTimeUtils.isDateStringNotBefore(cloudDate, date,  "yyyy-MM-dd HH:mm:ss")) {
						continue;
					}

				}

				String title = obj.getString("title");
                title = nullToEmpty(title);

				String body = obj.getString("body");
				String priority = obj.getString("priority");
				String taskType = obj.getString("tasktype");
				String category = obj.getString("category");
				String status = obj.getString("status");
				String startTime = obj.getString("starttime");
				String endTime = obj.getString("endtime");
				String endDate = obj.getString("enddate");
				String dateGT = obj.getString("dateGT");
				String isRoutineMo = obj.getString("isRoutineMo");
				String isRoutineTu = obj.getString("isRoutineTu");
				String isRoutineWe = obj.getString("isRoutineWe");
				String isRoutineTh = obj.getString("isRoutineTh");
				String isRoutineFr = obj.getString("isRoutineFr");
				String isRoutineSa = obj.getString("isRoutineSa");
				String isRoutineSu = obj.getString("isRoutineSu");
				String repeatXdays = obj.getString("repeatXdays");
				String reminderID = obj.getString("reminderID");
				String repeats_enddate = obj.getString("repeats_enddate");
				String repeats_count = obj.getString("repeats_count");
				String interval = obj.getString("interval");
				String assoc_calendar = obj.getString("assoc_calendar");
				String date_completed = obj.getString("dateCompleted");
				String color_bg = obj.getString("color_bg");
				String color_fg = obj.getString("color_fg");
				String EXDATE = obj.getString("EXDATE");

				String assTaskId = obj.getString("assTaskId");

				if (DateTimeUtils.isNotEmpty(assTaskId)) {
					// A subtask reference keeps its subtask form: resolveTaskOrSubtaskRowId
					// returns "SUB_" plus the local subtask id.
					if (EditSubTask.isSubTaskRowId(assTaskId)) {
						assTaskId = resolveTaskOrSubtaskRowId(assTaskId,
								"tasks", fetchMissing);
					} else {
						assTaskId = resolveRowId(assTaskId,
								"tasks", fetchMissing);
					}
				}

				String assGoalId = "";

				// The goal key is lower-case here and may be missing. When it is missing, the
				// appointment is saved with an empty goal.
				boolean hasAssGoalId = obj.has("assgoalid");

				if (hasAssGoalId) {
				    assGoalId = obj.getString("assgoalid");
                    if (DateTimeUtils.isNotEmpty(assGoalId)) {
                        assGoalId = PlanFuture.isCategoryKey(assGoalId)
                                ? resolveRowId(
                                PlanFuture.stripCategoryPrefix(assGoalId),
                                "categories", fetchMissing)
                                : resolveRowId(assGoalId,
                                "goals", fetchMissing);
                    }
				}

				db.saveAppointment(cloudID, title, body, priority, category, status, dateGT, taskType, startTime, endTime, endDate, isRoutineMo, isRoutineTu, isRoutineWe, isRoutineTh, isRoutineFr, isRoutineSa, isRoutineSu, repeatXdays, reminderID, repeats_enddate, repeats_count, interval, assoc_calendar, date_completed, color_bg, color_fg, EXDATE, assTaskId, assGoalId, date);


			}

		}
		catch (Exception e) {
			e.printStackTrace();
            logError(e);

			return false;
		}

		return true;
	}

    /**
     * Matches each received row to a device calendar event, first by googleID and then by title
     * plus start and end millis. A row with no matching event is skipped, because the local table
     * is keyed by the event id.
     */
    public boolean receiveGoogleAppointments(JSONObject result, boolean fetchMissing) {
        try {
            String key = "appointments_google";
            JSONArray elements = result.getJSONArray(key);
            for (int i = 0; i < elements.length(); i++) {
                JSONObject obj = elements.getJSONObject(i);
                String date = obj.getString("date");
                String cloudID = obj.getString("_id");

                String cloudDate = db.getItemDate("appointments_google", cloudID);
                if (cloudDate.equals("2010-01-01 00:00:00")) {

                } else {
                    if (!DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
                        continue;
                    }
                }
                String googleId = obj.getString("googleID");
                String appointmentId = lookupGoogleId(googleId);
                String title = obj.getString("title");
                String startMillis = obj.getString("startMillis");
                String endMillis = obj.getString("endMillis");

                if (appointmentId == null || appointmentId.length() == 0) {
                    appointmentId = findGoogleIdByDetails(title, startMillis, endMillis);
                }

                if (appointmentId != null && appointmentId.length() > 0) {
                    String status = obj.getString("status");
                    db.saveGoogleAppointment(appointmentId, cloudID, googleId, status,
                            title, startMillis, endMillis, date);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            logError(e);
            return false;
        }

        return true;
    }

	/**
	 * Reads the batch reply: for each table name present, an array of objects with the local row
	 * id and the new cloud id, each handed to applySyncResult. The try wraps every loop, so one
	 * object without these keys stops all tables after it.
	 */
	public void applyRowsFromCloud(JSONObject result) {
		try {

			for (SyncTable tableType : SyncTable.values()) {
				String tablename = tableName(tableType);

				if (result.has(tablename)) {
					JSONArray elements = result.getJSONArray(tablename);

					for (int i = 0;i < elements.length(); i++) {
						JSONObject obj = elements.getJSONObject(i);

						String appRowId = obj.getString(rowIdKey);
						String cloudid = obj.getString(cloudIdKey);


						applySyncResult(tablename, appRowId, cloudid);

					}


				}
			}


		} catch (Exception e) {
			e.printStackTrace();

			logError(e);

		}

	}

	/**
	 * Applies received attachment rows with the usual date rule. Rows whose type is
	 * "googleEventsWeb" are skipped. So are rows whose parent cannot be found locally, even after
	 * fetching it from the cloud.
	 */
	public boolean receiveAssAttachments(JSONObject result, boolean fetchMissing) {
		String key = "ass_attachments";
		try {

			JSONArray elements = result.getJSONArray(key);
			for (int i = 0; i < elements.length(); i++) {
				 JSONObject obj = elements.getJSONObject(i);
				 String date = obj.getString("date");
				 String cloudID = obj.getString("_id");

					String cloudDate = db.getItemDate("ass_attachments", cloudID);
					if (cloudDate.equals("2010-01-01 00:00:00")) {

					} else {
						if (! DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
							continue;
						}
					}
				 String title = obj.getString("title");
				 String body = obj.getString("body");
				 String path = obj.getString("path");
				 String type = obj.getString("type");
				 if (type.equals("googleEventsWeb")) {

					 continue;
				 }

				 String gDriveID = obj.getString("gDriveID");
				 String status = obj.getString("status");

				 String attachment_type = obj.getString("attachment_type");

				 String parent = obj.getString("parent");

				 // The parent is resolved with the row's type as its table name, so a row pointing
				 // at a task is resolved against tasks, and so on.
				 String uniqueCloudId = resolveParentId(parent, type, fetchMissing);
				 if (! DateTimeUtils.isNotEmpty(uniqueCloudId)) {
						continue;
					}
				 String location = obj.getString("location");

				 db.saveAssAttachment(cloudID, title, body, path, gDriveID, type, uniqueCloudId,
						 location, status, attachment_type, date);
			}
		}
		catch (Exception e) {

			e.printStackTrace();
            logError(e);

			return false;

		}


		return true;
	}

    /**
     * After collecting the referenced parent ids, any id missing from getAppointmentIds is treated
     * as a deleted appointment, and its event ids and details are stored so the row can still be
     * matched. With calendar permission, every other appointments_google row is refreshed with
     * current details, and rows without a google id get one from CalendarStore. buildBatchForTable
     * and resendLocalChanges run this before reading appointments_google.
     */
    public void cleanOrphanedRows() {
        // collects the parents of ass_notes, ass_contacts, ass_attachments, ass_location,
        // reminders, taskevents, goal parents and stickers

        if (this.cloudIds == null) {
            return;
        }
        List<String> parentsActive = new ArrayList<>();
        Cursor cursor = db.getActiveParents("ass_notes");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    parentsActive.add(cursor.getString(cursor.getColumnIndex("parent")));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        cursor = db.getActiveParents("ass_contacts");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    parentsActive.add(cursor.getString(cursor.getColumnIndex("parent")));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        cursor = db.getActiveParents("ass_attachments");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    parentsActive.add(cursor.getString(cursor.getColumnIndex("parent")));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        cursor = db.getActiveParents("ass_location");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    parentsActive.add(cursor.getString(cursor.getColumnIndex("parent")));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        cursor = db.getActiveParents("reminders");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    parentsActive.add(cursor.getString(cursor.getColumnIndex("parent")));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        cursor = db.getActiveTaskEventRefs();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    parentsActive.add(cursor.getString(cursor.getColumnIndex("ass_rowid")));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        cursor = db.getActiveGoalParentIds();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    parentsActive.add(cursor.getString(cursor.getColumnIndex("appointment_id")));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        cursor = db.getActiveParents("stickers");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    parentsActive.add(cursor.getString(cursor.getColumnIndex("parent")));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        List<String> appointmentsExisting = new ArrayList<>();

        cursor = db.getAppointmentIds();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    appointmentsExisting.add(cursor.getString(cursor.getColumnIndex("appointment_id")));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        List<String> deletedAppointments = new ArrayList<>();
        // The ids are compared as strings with List.contains, so they must have the same text form
        // in both queries.
        for (String id : parentsActive) {
            if (!appointmentsExisting.contains(id)) {
                deletedAppointments.add(id);
            }
        }
        for (String parentToDelete : deletedAppointments) {
            storeGoogleEventIds(parentToDelete);
        }
        if (googleSyncEnabled) {
            cursor = db.getGoogleAppointments();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String eventId = cursor.getString(cursor.getColumnIndex("appointment_id"));
                        if (!deletedAppointments.contains(eventId)) {
                            String[] details = cloudIds.getEventDetails(eventId);
                            String title = details[0];
                            String start = details[1];
                            String end = details[2];
                            db.updateGoogleAppointment(eventId, null, title, start, end);
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            cursor = db.getUnsyncedGoogleAppointments();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String eventId = cursor.getString(cursor.getColumnIndex("appointment_id"));
                        String googleId = cloudIds.getEventGoogleId(eventId);
                        if (googleId != null && googleId.length() > 0) {
                            db.updateGoogleAppointmentGoogleId(eventId, googleId);
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Without contacts permission it reports success so the pull is not marked failed. Rows of
     * type google_events_web are skipped. A row with no contact_id is matched to a device contact
     * by name, phones and emails. The row is saved even when its parent resolves to "".
     */
    public boolean receiveAssContacts(JSONObject result, boolean fetchMissing) {
        if (! contactsEnabled) {
            return true;
        }
        String key = "ass_contacts";
        try {

            JSONArray elements = result.getJSONArray(key);
            DateTimeUtils.logMessage("receiveFromCloud  ass_contacts: " + elements.toString());
            for (int i = 0; i < elements.length(); i++) {

                JSONObject obj = elements.getJSONObject(i);

                String date = obj.getString("date");
                String cloudID = obj.getString("_id");

                String cloudDate = db.getItemDate(
                        "ass_contacts", cloudID);

                if (cloudDate.equals("2010-01-01 00:00:00")) {

                } else {
                    if (!DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
                        continue;
                    }
                }

                String title = obj.getString("name");
                String body = obj.getString("notes");


                String type = obj.getString("type");
                if (type.equals("google_events_web")) {
                    continue;
                }
                String status = obj.getString("status");

                String parent = obj.getString("parent");


                String uniqueCloudId = resolveParentId(parent, type, fetchMissing);

                String phone_numbers = obj
                        .getString("phone_numbers");

                String websites = obj
                        .getString("websites");
                String email_addresses = obj
                        .getString("email_addresses");

                String contact_id = obj.getString("contact_id");

                if (!DateTimeUtils.isNotEmpty(contact_id)) {
                    contact_id = ContactLookup.findLookupKey(title, phone_numbers, email_addresses, context);
                }

                contact_id = DateTimeUtils.nullToEmpty(contact_id);


                DateTimeUtils.logMessage("SYNC FROM CLOUD contactID " + contact_id);


                db.saveAssContact(cloudID, title, body, contact_id,
                        type, uniqueCloudId, status, phone_numbers,
                        websites, email_addresses, date);

            }
        } catch (Exception e) {

            e.printStackTrace();
            logError(e);

            return false;

        }
        return true;
    }

	/**
	 * Locations are saved only when their parent resolves to a local id. The rest follows the
	 * usual date rule and the google_events_web skip.
	 */
	public boolean receiveAssLocations(JSONObject result, boolean fetchMissing) {
		String key = "ass_location";
		try {

			JSONArray elements = result.getJSONArray(key);

			for (int i = 0; i < elements.length(); i++) {

				JSONObject obj = elements.getJSONObject(i);

				String date = obj.getString("date");
				String cloudID = obj.getString("_id");
				String cloudDate = db.getItemDate("ass_location", cloudID);
				if (cloudDate.equals("2010-01-01 00:00:00")) {

				} else {
					if (! DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
						continue;
					}
				}
				String title = obj.getString("title");
				String body = obj.getString("body");
				String path = obj.getString("path");
				String type = obj.getString("type");
				if (type.equals("google_events_web")) {
					continue;
				}

				String status = obj.getString("status");
				String latitude = obj.getString("latitude");
				String longitude =  obj.getString("longitude");
				String parent = obj.getString("parent");

				String uniqueCloudId = resolveParentId(parent, type, fetchMissing);

				if (DateTimeUtils.isNotEmpty(uniqueCloudId)) {
					db.saveAssLocation(cloudID, title, body, path, type, uniqueCloudId,
							latitude, longitude, status, date);
				}


			}
		}
		catch (Exception e) {
			e.printStackTrace();
            logError(e);

			return false;
		}

		return true;
	}

	/**
	 * Same rules as receiveAssLocations, for notes attached to another item.
	 */
	public boolean receiveAssNotes(JSONObject result, boolean fetchMissing) {
		String key = "ass_notes";
		try {

			JSONArray elements = result.getJSONArray(key);
			DateTimeUtils.logMessage("receiveFromCloud  ass_notes: " + elements.toString());
			for (int i = 0;i <elements.length(); i++) {

				JSONObject obj = elements.getJSONObject(i);

				String date = obj.getString("date");
				String cloudID = obj.getString("_id");
				String cloudDate = db.getItemDate("ass_notes", cloudID);
				if (cloudDate.equals("2010-01-01 00:00:00")) {

				} else {
					if (! DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
						continue;
					}
				}

				String title = obj.getString("title");
				String body = obj.getString("body");
				String path = obj.getString("path");
				String type = obj.getString("type");
				if (type.equals("google_events_web")) {
					continue;
				}

                String gDriveID = obj.getString("gDriveID");
				String status = obj.getString("status");
				String notetype = obj.getString("notetype");
				String location = obj.getString("location");
				String parent = obj.getString("parent");

				String uniqueCloudId = resolveParentId(parent, type, fetchMissing);

				if (DateTimeUtils.isNotEmpty(uniqueCloudId)) {
					db.saveAssNote(cloudID, title, body, path, gDriveID, type, uniqueCloudId, location,
							  notetype, status, date);
				}


			}

		}
		catch (Exception e) {
			e.printStackTrace();
            logError(e);

			return false;
		}



		return true;

	}

	/**
	 * A goal reference is always resolved with fetching enabled, whatever the caller's setting,
	 * because this method takes no fetchMissing parameter. Category references are stripped and
	 * resolved against categories, and the local id is stored without a "cat_" prefix.
	 */
	public boolean receiveAssignedTimes(JSONObject result) {

		String key = "assignedtime";
		try {


			JSONArray elements = result.getJSONArray(key);

			DateTimeUtils.logMessage("handleDataFromCloud_AssignedTime " + elements.toString());

			for (int i = 0; i < elements.length(); i++) {

				JSONObject obj = elements.getJSONObject(i);

				String date = obj.getString("date");

				String cloudID = obj.getString("_id");
				String cloudDate = db.getItemDate("assignedtime", cloudID);
				if (cloudDate.equals("2010-01-01 00:00:00")) {

				} else {
					if (! DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
						continue;
					}
				}


				String goalId = obj.getString("goalID");

				String startTime = obj.getString("starttime");
				String endTime = obj.getString("endtime");
				String type = obj.getString("type");
				String status = obj.getString("status");

				String cloudGoalId = goalId;
                if (DateTimeUtils.isNotEmpty(cloudGoalId)) {
                    cloudGoalId = PlanFuture.isCategoryKey(cloudGoalId) ? resolveRowId(
                            PlanFuture.stripCategoryPrefix(cloudGoalId),
                            "categories", true) : resolveRowId(cloudGoalId,
                            "goals", true);
                }

				db.saveAssignedTime(cloudID, cloudGoalId, startTime, endTime,
						type, status, date);

			}

		}
		catch (Exception e) {

			e.printStackTrace();
            logError(e);

			return false;
		}

		return true;
	}

    /**
     * Fields are stored as received; no ids need translating.
     */
    public boolean receiveBirthdays(JSONObject result, boolean fetchMissing) {

        String key = "birthdays";
        try {

            JSONArray elements = result.getJSONArray(key);

            DateTimeUtils.logMessage("handleDataFromCloud_Birthdays " + elements);

            for (int i = 0; i < elements.length(); i++) {

                JSONObject obj = elements.getJSONObject(i);

                String date = obj.getString("date");

                String cloudID = obj.getString("_id");
                String cloudDate = db.getItemDate("birthdays", cloudID);
                if (cloudDate.equals("2010-01-01 00:00:00")) {

                } else {
                    if (!DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
                        continue;
                    }
                }

                String status = obj.getString("status");

                String title = obj.getString("title");
                String type = obj.getString("type");
                String facebookId = obj.getString("facebook_id");
                String contactId = obj.getString("contact_id");


                String birthdayDay = obj.getString("birthday_day");
                String birthdayMonth = obj.getString("birthday_month");
                String birthdayYear = obj.getString("birthday_year");

                db.saveBirthday(cloudID, title, birthdayDay, birthdayMonth, birthdayYear, type, facebookId, contactId, status,
                        date);

            }

        } catch (Exception e) {

            e.printStackTrace();
            logError(e);

            return false;
        }

        return true;
    }

	/**
	 * hasFocus and sortingString must be JSON integers; any other value throws and ends the whole
	 * table with false. isShared defaults to -2 when absent.
	 */
	public boolean receiveCategories(JSONObject result) {
		String key = "categories";
		try {

			JSONArray elements = result.getJSONArray(key);

			DateTimeUtils.logMessage("receiveFromCloud  categories: " + elements.toString());


			for (int i = 0; i < elements.length(); i++) {

				JSONObject obj = elements.getJSONObject(i);

				String date = obj.getString("date");

				String cloudID = obj.getString("_id");
				String cloudDate = db.getItemDate("categories", cloudID);
				if (cloudDate.equals("2010-01-01 00:00:00")) {

				} else {
					if (! DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
						continue;
					}
				}

				String title = obj.getString("title");
				String status = obj.getString("status");
				String type = obj.getString("type");
				int hasFocus = obj.getInt("hasFocus");
				int sortingString = obj.getInt("sortingString");
                int isShared = -2;
                if (obj.has("isShared")) {
                    isShared = obj.getInt("isShared");
                }

                db.upsertCategory(cloudID, title, status, type, hasFocus, sortingString, date, isShared);

			}

		}
		catch (Exception e) {

			e.printStackTrace();
            logError(e);

			return false;


		}

		return true;
	}

    /**
     * appointment_id is a cloud id mapped to a local appointment through resolveReminderId, and
     * assGoalId is resolved as a goal or a category. The row is saved only when both resolve.
     */
    public boolean receiveGoalParents(JSONObject result, boolean fetchMissing) {
        String key = "goal_parents_app_cp";
        try {

            JSONArray elements = result.getJSONArray(key);
            for (int i = 0; i < elements.length(); i++) {
                JSONObject obj = elements.getJSONObject(i);
                String date = obj.getString("date");

                String cloudID = obj.getString("_id");

                String cloudDate = db.getItemDate("goal_parents_app_cp", cloudID);

                if (cloudDate.equals("2010-01-01 00:00:00")) {

                } else {
                    if (!DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
                        continue;
                    }
                }

                String appointmentId = obj.getString("appointment_id");
                appointmentId = resolveReminderId(appointmentId, fetchMissing);
                String goalId = obj.getString("assGoalId");

                String gId = "";

                if (PlanFuture.isCategoryKey(goalId)) {
                    goalId = PlanFuture.stripCategoryPrefix(goalId);
                    gId = resolveRowId(goalId, "categories", fetchMissing);
                } else {
                    gId = resolveRowId(goalId, "goals", fetchMissing);
                }

                String status = obj.getString("status");

                if (appointmentId != null && appointmentId.length() > 0 &&
                        gId != null && gId.length() > 0) {
                    db.saveGoalParent(cloudID, appointmentId, gId, status, date);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logError(e);
            return false;
        }
        return true;
    }

	/**
	 * Signup with Base64-encoded email and password and doencrypt set. It returns -1 for ERROR, 0
	 * for ACCOUNT EXISTS, -2 for the other existing-account reply, and 1 when the JSON reply has
	 * two tokens longer than 10 characters. Any other outcome gives -1.
	 */
	public int registerAccount(String email, String password, String name) {
		String result = "";
		try {

		  List<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
		  params.add(new AbstractMap.SimpleEntry<String, String>("doencrypt", "true"));
		  params.add(new AbstractMap.SimpleEntry<String, String>("email", base64Encode(email)));
          params.add(new AbstractMap.SimpleEntry<String, String>("password",
                  base64Encode(password)));
		  params.add(new AbstractMap.SimpleEntry<String, String>("fromMobile", "true"));

        DateTimeUtils.logMessage("IS NETWORK AVAILABLE: " + DeviceUtils.isNetworkAvailable(context));

		  result = postForm(signupUrl, params);
        DateTimeUtils.logMessage("result CREATE ACCOUNT received");

		  if (result.equals("ERROR")) {
          return -1;
		   } else if (result.equals("ACCOUNT EXISTS")) {
          return 0;
        } else if (result.equals("ACCOUNT EXISTS GooglePlusSignUp")) {
          return -2;
		  }

			try {
			    JSONObject myObj = new JSONObject(result);
			    String key = "token";
			    String key_r = "refreshToken";

			    String token = myObj.getString(key);
                String refreshToken = myObj.getString(key_r);
				// user_id is read with getInt before the tokens are checked, so a reply without it
				// throws here and the method returns -1.
				int userId = myObj.getInt("user_id");

                if (token != null && token.length() > 10) {
                    settings.setCloudToken(token);

                    if (refreshToken != null && refreshToken.length() > 10) {
                        settings.setCloudRefreshToken(refreshToken);

                        this.token = token;
                        this.refreshToken = refreshToken;

                        return 1;
                    }
                }

                if (userId > 0) {
                    settings.setCloudUserId(userId);
                }

			} catch (Exception e) {
			    e.printStackTrace();
			}

		} catch (Exception e) {

			e.printStackTrace();
            logError(e);
		}

        return -1;
	}

	/**
	 * Applies goals with the usual date rule. parent is mapped from a cloud id to a local goal id,
	 * and may be fetched from the cloud. After each save, localStore.resortItems reorders the
	 * goal's siblings using parent, category, rank and status.
	 */
	public boolean receiveGoals(JSONObject result, boolean fetchMissing) {
		String key = "goals";
		try {

			JSONArray elements = result.getJSONArray(key);
			DateTimeUtils.logMessage("receiveFromCloud  goals: " + elements.toString());
			for (int i = 0; i < elements.length(); i++) {

				JSONObject obj = elements.getJSONObject(i);

				String date = obj.getString("date");

				String cloudID = obj.getString("_id");
				String cloudDate = db.getItemDate("goals", cloudID);
				if (cloudDate.equals("2010-01-01 00:00:00")) {

				} else {
					if (! DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
						continue;
					}
				}


				String title = obj.getString("title");
				String body = obj.getString("body");
				int priority = obj.getInt("priority");
				String goaltype = obj.getString("goaltype");
				String category = obj.getString("category");
				String status = obj.getString("status");
				String rank = obj.getString("rank");
				String parent = obj.getString("parent");

                parent = resolveGoalName(parent, fetchMissing);

				String dateGT = obj.getString("dateGT");
				String deadline = obj.getString("deadline");

				String percent_complete = obj.getString("percent_complete");
				String points = obj.getString("points");
				String sorting = obj.getString("sortingString");
                int isShared = -2;
                if (obj.has("isShared")) {
                    isShared = obj.getInt("isShared");
                }


				db.saveGoal(cloudID, title, body, priority, goaltype, category, status,
						rank, parent, dateGT, deadline, percent_complete, points, sorting, date, isShared);

                localStore.resortItems(parent, category, rank, status);

			}


		} catch (Exception e) {

			e.printStackTrace();
            logError(e);

			return false;

		}

		return true;
	}

	/**
	 * A category parent is stored as "cat_" plus the local category id. A goal parent is stored as
	 * the local goal id.
	 */
	public boolean receiveGoalSpans(JSONObject result, boolean fetchMissing) {
		String key = "goal_spans";
		try {

			JSONArray elements = result.getJSONArray(key);

			for (int i = 0; i < elements.length(); i++) {

				JSONObject obj = elements.getJSONObject(i);

				String date = obj.getString("date");

				String cloudID = obj.getString("_id");
				String cloudDate = db.getItemDate("goal_spans", cloudID);
				if (cloudDate.equals("2010-01-01 00:00:00")) {

				} else {
					if (! DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
						continue;
					}
				}


				String parent = obj.getString("parent");

                String parentCloudId = "";
                if (PlanFuture.isCategoryKey(parent)) {
                    parent = PlanFuture.stripCategoryPrefix(parent);
                    parentCloudId = "cat_" + resolveCategoryName(parent, fetchMissing);
                } else {
                    parentCloudId = resolveGoalName(parent, fetchMissing);
                }

				String status = obj.getString("status");
				String dateGT = obj.getString("dateGT");
				String enddate = obj.getString("enddate");

				db.updateGoalSpan(cloudID, status, dateGT, enddate, parentCloudId, date);

			}

		} catch (Exception e) {

			e.printStackTrace();
            logError(e);

			return false;

		}

		return true;
	}

	/**
	 * parent is stored as received, without mapping.
	 */
	public boolean receiveNotes(JSONObject result) {
		String key = "notes";
		try {

			JSONArray elements = result.getJSONArray(key);

			DateTimeUtils.logMessage("receiveFromCloud  notes: " + elements.toString());
			for (int i = 0; i < elements.length(); i++) {

				JSONObject obj = elements.getJSONObject(i);

				String date = obj.getString("date");

				String cloudID = obj.getString("_id");
				String cloudDate = db.getItemDate("notes", cloudID);
				if (cloudDate.equals("2010-01-01 00:00:00")) {

				} else {
					if (! DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
						continue;
					}
				}


				String title = obj.getString("title");
				String body = obj.getString("body");
				int priority = obj.getInt("priority");
				String dateGT = obj.getString("dateGT");
				String category = obj.getString("category");
				String status = obj.getString("status");
				String type = obj.getString("type");
				String parent = obj.getString("parent");
                int isShared = -2;
                if (obj.has("isShared")) {
                    isShared = obj.getInt("isShared");
                }



				db.saveNote(cloudID, title, body, priority, dateGT, category, status,
						type, parent, date, isShared);
			}


		} catch (Exception e) {

			e.printStackTrace();
            logError(e);

			return false;

		}

		return true;
	}

    /**
     * parent is the cloud id of a progress report, mapped to a local id; the item is saved only
     * when that succeeds.
     */
    public boolean receiveProgressItems(JSONObject result, boolean fetchMissing) {
        String key = "progress_items";
        try {
            JSONArray elements = result.getJSONArray(key);

            DateTimeUtils.logMessage("receiveFromCloud  progress_items: " + elements.toString());
            for (int i = 0; i < elements.length(); i++) {

                JSONObject obj = elements.getJSONObject(i);

                String date = obj.getString("date");

                String cloudID = obj.getString("_id");
                String cloudDate = db.getItemDate(key, cloudID);
                if (cloudDate.equals("2010-01-01 00:00:00")) {

                } else {
                    if (!DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
                        continue;
                    }
                }


                String status = obj.getString("status");
                String type = obj.getString("type");
                String action_number = obj.getString("action_number");
                String percent = obj.getString("percent");
                String success = obj.getString("success");
                String dateGT = obj.getString("dateGT");
                String parent = obj.getString("parent");
                parent = resolveRowId(parent, "progress_reports", fetchMissing);



                if (DateTimeUtils.isNotEmpty(parent)) {
                    db.saveProgressItem(cloudID, type, parent, status, action_number, percent, success, dateGT, date);
                }

            }


        } catch (Exception e) {

            e.printStackTrace();
            logError(e);

            return false;

        }

        return true;
    }

    /**
     * Returns true only when the reply equals the text of PurchaseState.PURCHASED; replies and
     * exceptions otherwise give false.
     */
    public boolean checkPurchase(String email, String productID) {
        try {
            JSONObject postParam = new JSONObject();

            byte[] base64 = Base64.encode(email.getBytes("UTF-8"), Base64.DEFAULT);

            postParam.put("email", new String(base64, "UTF-8"));
            postParam.put("productID", productID);

            String result = postJson(postParam, checkPurchaseUrl);

            if (result.equals(PurchaseState.PURCHASED.toString())) {

                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            logError(e);
        }

        return false;

    }

    /**
     * parent_type names the parent's table, and resolveRowId uses it to map the parent. The report
     * is saved only when that yields a local id.
     */
    public boolean receiveProgressReports(JSONObject result, boolean fetchMissing) {
        String key = "progress_reports";
        try {
            JSONArray elements = result.getJSONArray(key);

            DateTimeUtils.logMessage("receiveFromCloud  progress_reports: " + elements.toString());
            for (int i = 0; i < elements.length(); i++) {

                JSONObject obj = elements.getJSONObject(i);

                String date = obj.getString("date");

                String cloudID = obj.getString("_id");
                String cloudDate = db.getItemDate(key, cloudID);
                if (cloudDate.equals("2010-01-01 00:00:00")) {

                } else {
                    if (!DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
                        continue;
                    }
                }


                String title = obj.getString("title");
                String status = obj.getString("status");
                String type = obj.getString("type");
                String body = obj.getString("body");
                String action = obj.getString("action");
                String actiontype = obj.getString("action_type");
                String actionlimit = obj.getString("action_limit");
                String actioninterval = obj.getString("action_interval");
                String deadline = obj.getString("deadline");
                String showOnDiary = obj.getString("showOnDiary");
                String parent_type = obj.getString("parent_type");
                String start_date = obj.getString("start_date");


                String parent = obj.getString("parent");

                parent = resolveRowId(parent, parent_type, fetchMissing);

                if (DateTimeUtils.isNotEmpty(parent)) {
                    db.saveProgressReport(cloudID, title, type, body, action, actiontype, actionlimit, actioninterval, deadline,
                            showOnDiary, parent, parent_type, start_date, status, date);
                }

            }


        } catch (Exception e) {

            e.printStackTrace();
            logError(e);

            return false;

        }

        return true;
    }

    /**
     * The parent is resolved according to the reminder's type. Calendar-provider parents go
     * through resolveReminderId, repeating_appointments keeps an empty parent, and anything else
     * uses resolveRowId with the type as table name. The reminder is saved even when its parent is
     * empty.
     */
    public boolean receiveReminders(JSONObject result, boolean fetchMissing) {
        String key = "reminders";
        try {

            JSONArray elements = result.getJSONArray(key);
            for (int i = 0; i < elements.length(); i++) {

                JSONObject obj = elements.getJSONObject(i);

                String date = obj.getString("date");

                String cloudID = obj.getString("_id");
                String cloudDate = db.getItemDate("reminders", cloudID);
                if (cloudDate.equals("2010-01-01 00:00:00")) {

                } else {
                    if (!DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
                        continue;
                    }
                }


                String reminder = obj.getString("reminder");
                String reminderID = obj.getString("reminderID");
                String reminders_parent_type = obj.getString("type");
                String reminders_action = obj.getString("action");

                String reminders_startMillis = obj.getString("startMillis");
                String reminders_status = obj.getString("status");
                String reminders_remindertype = obj.getString("remindertype");


                String reminders_parent = "";
                if ((reminders_parent_type != null) && (reminders_parent_type.length() > 0)) {
                    if (reminders_parent_type.equals(EditAppointment.calendarProviderTable)) {
                        reminders_parent = obj.getString("parent");
                        reminders_parent = resolveReminderId(reminders_parent, fetchMissing);
                    } else if (!reminders_parent_type.equals("repeating_appointments")) {
                        reminders_parent = obj.getString("parent");
                        reminders_parent = resolveRowId(reminders_parent, reminders_parent_type, fetchMissing);
                    }
                }


                db.insertOrUpdateReminderFromCloud(cloudID, reminder, reminderID, reminders_parent_type, reminders_action, reminders_startMillis,
                        reminders_status, reminders_remindertype, reminders_parent, date);


            }

        } catch (Exception e) {

            e.printStackTrace();
            logError(e);

            return false;

        }

        return true;
    }

    /**
     * The sharings key is optional in the reply; when it is absent, the table counts as done.
     * shared_user_name falls back to the shared user's email when it is missing or empty. Both
     * assId and its resolved local id are stored.
     */
    public boolean receiveSharings(JSONObject result, boolean fetchMissing) {
        if (!result.has("sharings")) {
            return true;
        }
        String key = "sharings";
        try {

            JSONArray elements = result.getJSONArray(key);
            DateTimeUtils.logMessage("handleDataFromCloud_Sharings: " + elements);
            for (int i = 0; i < elements.length(); i++) {

                JSONObject obj = elements.getJSONObject(i);

                String date = obj.getString("date");

                String cloudID = obj.getString("_id");
                String cloudDate = db.getItemDate("sharings", cloudID);
                if (cloudDate.equals("2010-01-01 00:00:00")) {

                } else {
                    if (!DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
                        continue;
                    }
                }


                int user_id = obj.getInt("user_id");
                String user_name = obj.getString("user_name");
                String sharer_user_email = obj.getString("sharer_user_email");
                String assId = obj.getString("assId");
                String table_type = obj.getString("table_type");
                String uniqueCloudId = resolveParentId(assId, table_type, fetchMissing);
                String share_type = obj.getString("share_type");

                int shared_user_id = obj.getInt("shared_user_id");
                String shared_user_email = obj.getString("shared_user_email");
                String shared_user_name = shared_user_email;
                if (obj.has("shared_user_name")) {
                    String name = obj.getString("shared_user_name");
                    if (DateTimeUtils.isNotEmpty(name)) {
                        shared_user_name = name;
                    }
                }

                String status = obj.getString("status");
                String message = obj.getString("message");
                String shared_date = obj.getString("shared_date");

                db.insertOrUpdateSharing(cloudID, user_id, user_name, sharer_user_email, assId, uniqueCloudId, table_type,
                        share_type, shared_user_id, shared_user_email, shared_user_name, status, message, shared_date, date);

            }

        } catch (Exception e) {

            e.printStackTrace();
            logError(e);

            return false;

        }

        return true;
    }

    /**
     * Optional like sharings. Both the raw assId and its resolved local id are stored.
     */
    public boolean receiveSharingsLog(JSONObject result, boolean fetchMissing) {
        if (!result.has("sharings_log")) {
            return true;
        }
        String key = "sharings_log";
        try {

            JSONArray elements = result.getJSONArray(key);
            DateTimeUtils.logMessage("handleDataFromCloud_SharingsLog " + elements);

            for (int i = 0; i < elements.length(); i++) {

                JSONObject obj = elements.getJSONObject(i);

                String date = obj.getString("date");

                String cloudID = obj.getString("_id");
                String cloudDate = db.getItemDate(key, cloudID);
                if (cloudDate.equals("2010-01-01 00:00:00")) {

                } else {
                    if (!DateTimeUtils.isDateStringNotBefore(cloudDate,
                            date, "yyyy-MM-dd HH:mm:ss")) {
                        continue;
                    }
                }

                String assId = obj.getString("assId");

                String table_type = obj.getString("table_type");
                String uniqueCloudId = resolveParentId(assId, table_type, fetchMissing);

                int user_id = obj.getInt("user_id");

                String log = obj.getString("log");

                String status = obj.getString("status");
                String predicate = obj.getString("predicate");

                String comment = obj.getString("comment");
                String user_name = obj.getString("user_name");
                String affected_users = obj.getString("affected_users");
                String log_date = obj.getString("log_date");

                db.insertOrUpdateSharingLog(cloudID, user_id, assId, uniqueCloudId, table_type,
                        status, predicate, log, comment, user_name, affected_users, log_date, date);

            }

        } catch (Exception e) {

            e.printStackTrace();
            logError(e);

            return false;

        }

        return true;
    }

	/**
	 * Stored as received, including parent.
	 */
	public boolean receiveSpareTimes(JSONObject result) {
		String key = "sparetime";
		try {

			JSONArray elements = result.getJSONArray(key);

			for (int i = 0; i < elements.length(); i++) {

				JSONObject obj = elements.getJSONObject(i);

				String date = obj.getString("date");

				String cloudID = obj.getString("_id");
				String cloudDate = db.getItemDate("sparetime", cloudID);
				if (cloudDate.equals("2010-01-01 00:00:00")) {

				} else {
					if (! DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
						continue;
					}
				}
				String title = obj.getString("title");
				String body = obj.getString("body");
				int priority = obj.getInt("priority");
				String dateGT = obj.getString("dateGT");
				String category = obj.getString("category");
				String status = obj.getString("status");
				String rank = obj.getString("rank");
				String type = obj.getString("type");
				String parent = obj.getString("parent");

				db.saveSparetime(cloudID, title, body, priority, dateGT, category, status,
						rank, type, parent, date);

			}

		} catch (Exception e) {

			e.printStackTrace();
            logError(e);
            return false;

		}

		return true;
	}

    /**
     * The sticker id is parsed as an int, and non-numeric text becomes 0. The parent is resolved
     * using the sticker's type as its table.
     */
    public boolean receiveStickers(JSONObject result, boolean fetchMissing) {
        String key = "stickers";
        try {

            JSONArray elements = result.getJSONArray(key);
            for (int i = 0; i < elements.length(); i++) {
                JSONObject obj = elements.getJSONObject(i);
                String date = obj.getString("date");

                String cloudID = obj.getString("_id");

                String cloudDate = db.getItemDate("stickers", cloudID);

                if (cloudDate.equals("2010-01-01 00:00:00")) {

                } else {
                    if (!DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
                        continue;
                    }
                }

                String title = obj.getString("stickerID");
                int id = DateTimeUtils.parseIntOrZero(title);
                String status = obj.getString("status");
                String type = obj.getString("type");

                String parent = obj.getString("parent");

                String cloudParent = resolveParentId(parent, type, fetchMissing);

                db.saveSticker(cloudID, cloudParent, id, type, status, date);
            }

        } catch (Exception e) {

            e.printStackTrace();
            logError(e);

            return false;

        }

        return true;
    }

	/**
	 * parent can name a task or a subtask; subtask parents come back as "SUB_" plus the local id.
	 * isShared and assigned_user_id default to -2 when absent.
	 */
	public boolean receiveSubtasks(JSONObject result, boolean fetchMissing) {
		String key = "subtasks";
		try {
			JSONArray elements = result.getJSONArray(key);
			for (int i = 0; i < elements.length(); i++) {
				JSONObject obj = elements.getJSONObject(i);

				String date = obj.getString("date");

				String cloudID = obj.getString("_id");
				String cloudDate = db.getItemDate("subtasks", cloudID);

				if (cloudDate.equals("2010-01-01 00:00:00")) {

				} else {
					if (! DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
						continue;
					}
				}
				String title = obj.getString("title");

				String priority = obj.getString("priority");
				String category = obj.getString("category");
				String status = obj.getString("status");
				String dateGT = obj.getString("dateGT");
				String enddate = obj.getString("enddate");
				String reminder = obj.getString("reminder");
				String reminderID = obj.getString("reminderID");
                String googleID = obj.getString("googleID");
                String googleTasklistID = obj.getString("google_tasklist_ID");
				String parent = obj.getString("parent");
				parent = resolveTaskOrSubtaskRowId(parent, "tasks", fetchMissing);

                int isShared = -2;
                if (obj.has("isShared")) {
                    isShared = obj.getInt("isShared");
                }

                long assignedUserID = -2L;
                if (obj.has("assigned_user_id")) {
                    assignedUserID = obj.getLong("assigned_user_id");
                }

                String assignedUserName = "";
                if (obj.has("assigned_user_name")) {
                    assignedUserName = obj.getString("assigned_user_name");
                }


				db.saveSubtask(cloudID, title, priority, status, category, dateGT, enddate, reminder, reminderID,
                        parent, date, googleID, googleTasklistID, isShared, assignedUserID, assignedUserName);

			}


		} catch (Exception e) {

			e.printStackTrace();
            logError(e);

			return false;


		}

		return true;
	}

	/**
	 * Cloud-to-local lookup for a category. On a miss with fetchMissing, and while categoryDepth
	 * is below 5, it pulls the row through fetchMissingFromCloud and reads again. That call passes
	 * isChild false, so the nested receive does not fetch further parents.
	 */
	public String resolveCategoryName(String name, boolean fetchMissing) {
        if (fetchMissing) {
            categoryDepth = 0;
        }
        if (!(name == null) && name.length() > 0) {
            String localId = db.getIdByCloudId("categories", name);

            if (!(localId == null) && localId.length() != 0) {
            	return localId;
            }

            if (fetchMissing && (categoryDepth < 5) && fetchMissingFromCloud(name, SyncTable.CATEGORIES, false)) {
                return db.getIdByCloudId("categories", name);
            }

        }

		return "";
	}

	/**
	 * parent is resolved with the row's type as its table name. ass_rowid is stored without
	 * mapping.
	 */
	public boolean receiveTaskEvents(JSONObject result, boolean fetchMissing) {
		String key = "taskevents";
		try {
			JSONArray elements = result.getJSONArray(key);
			for (int i = 0;i<elements.length(); i++) {
				JSONObject obj = elements.getJSONObject(i);

				String date = obj.getString("date");

				String cloudID = obj.getString("_id");
				String cloudDate = db.getItemDate("taskevents", cloudID);
				if (cloudDate.equals("2010-01-01 00:00:00")) {

				} else {
					if (! DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
						continue;
					}
				}

				String type = obj.getString("type");
				String dateGT = obj.getString("dateGT");
				String enddate = obj.getString("enddate");
				String status = obj.getString("status");
				String ass_rowid = obj.getString("ass_rowid");
				String parent = obj.getString("parent");
				parent = resolveParentId(parent, type, fetchMissing);

				db.saveTaskEvent(cloudID, dateGT, enddate, status, type, parent, ass_rowid, date);

			}

		} catch (Exception e) {
			e.printStackTrace();
            logError(e);

			return false;
		}
		return true;
	}

	/**
	 * Cloud-to-local lookup for goals, with the same rules as resolveCategoryName but using
	 * goalDepth.
	 */
	public String resolveGoalName(String name, boolean fetchMissing) {
        if (fetchMissing) {
            goalDepth = 0;
        }
        if (!(name == null) && name.length() > 0) {
            String localId = db.getIdByCloudId("goals", name);

            if (!(localId == null) && localId.length() != 0) {
            	return localId;
            }

            if (fetchMissing && (goalDepth < 5) && fetchMissingFromCloud(name, SyncTable.GOALS, false)) {
                return db.getIdByCloudId("goals", name);
            }


        }


        return "";
	}


	/**
	 * Applies tasks with the usual date rule. assGoalId becomes a local goal id. When a non-empty
	 * goal reference cannot be resolved, addOnCreated is set and passed to saveTask. Weekday flags
	 * go through toBooleanString, and priority goes through parseIntOrZero. Task sorting is
	 * repaired once after all rows are saved.
	 */
	public boolean receiveTasks(JSONObject result, boolean fetchMissing) {
		String key = "tasks";
		try {
			JSONArray elements = result.getJSONArray(key);
			DateTimeUtils.logMessage("receiveFromCloud  tasks: " + elements.toString());
			for (int i = 0; i < elements.length(); i++) {

				JSONObject obj = elements.getJSONObject(i);
				String date = obj.getString("date");

				String cloudID = obj.getString("_id");
				String cloudDate = db.getItemDate("tasks", cloudID);
				if (cloudDate.equals("2010-01-01 00:00:00")) {

				} else {
					if (! DateTimeUtils.isDateStringNotBefore(cloudDate, date, "yyyy-MM-dd HH:mm:ss")) {
						continue;
					}
				}

				String title = obj.getString("title");
				String body = obj.getString("body");
				int priority = DateTimeUtils.parseIntOrZero(obj.getString("priority"));
				String tasktype = obj.getString("tasktype");
				String category = obj.getString("category");
				String status = obj.getString("status");
				String assGoalId = obj.getString("assGoalId");
				String cGoalId = assGoalId;
				boolean addOnCreated = false;
				if (DateTimeUtils.isNotEmpty(assGoalId)) {
					cGoalId = resolveGoalName(assGoalId, fetchMissing);
                    if (cGoalId.length() == 0) {
                        addOnCreated = true;
                    }

				}

				String starttime = obj.getString("starttime");
				String isRoutineMo = toBooleanString(obj.getString("isRoutineMo"));
				String isRoutineTu =  toBooleanString(obj.getString("isRoutineTu"));
				String isRoutineWe =  toBooleanString(obj.getString("isRoutineWe"));
				String isRoutineTh =  toBooleanString(obj.getString("isRoutineTh"));
				String isRoutineFr =  toBooleanString(obj.getString("isRoutineFr"));
				String isRoutineSa =  toBooleanString(obj.getString("isRoutineSa"));
				String isRoutineSu =  toBooleanString(obj.getString("isRoutineSu"));

				String dateCompleted = obj.getString("dateCompleted");
				String endtime = obj.getString("endtime");
				String enddate = obj.getString("enddate");
				String dateGT = obj.getString("dateGT");
				String sortingstring = obj.getString("sortingString");
				String repeatXDays = obj.getString("repeatXdays");

				String reminderID = obj.getString("reminderID");
				String color = obj.getString("color_bg");
                String google_id = obj.getString("googleID");
                String tasklist_id = obj.getString("google_tasklist_ID");
                int isShared = -2;
                if (obj.has("isShared")) {
                    isShared = obj.getInt("isShared");
                }
                long assignedUserID = -2L;
                if (obj.has("assigned_user_id")) {
                    assignedUserID = obj.getLong("assigned_user_id");
                }
                String assignedUserName = "";
                if (obj.has("assigned_user_name")) {
                    assignedUserName = obj.getString("assigned_user_name");
                }


				db.saveTask(cloudID, title, body, priority, tasktype, category, status,
						starttime, dateGT, cGoalId, isRoutineMo, isRoutineTu,
						isRoutineWe, isRoutineTh, isRoutineFr, isRoutineSa, isRoutineSu,
						dateCompleted, endtime, enddate, sortingstring, repeatXDays, reminderID,
						color, google_id, tasklist_id, date, addOnCreated, isShared, assignedUserID, assignedUserName);


			}

            localStore.repairTaskSorting();


		} catch (Exception e) {

			e.printStackTrace();
            logError(e);

			return false;


		}

		return true;
	}

	/**
	 * Cloud id to local id for any table given by name. Empty ids, a null table and
	 * google_events_web give "". On a miss with fetchMissing, the row is pulled by cloud id and
	 * looked up again.
	 */
	public String resolveRowId(String rowId_, String tablename, boolean fetchMissing) {

		if (DateTimeUtils.isNotEmpty(rowId_) && tablename != null && !tablename.equals("google_events_web")) {
			String localId = db.getIdByCloudId(tablename, rowId_);

			if (DateTimeUtils.isNotEmpty(localId)) {
				return localId;
			} else if (fetchMissing && fetchMissingFromCloud(rowId_, tableTypeForName(tablename), false)){
				return db.getIdByCloudId(tablename, rowId_);
			}

		}

		return "";
	}

    /**
     * Keeps the server's batch timestamp after stripping square brackets and double quotes, so a
     * JSON-array text like ["T"] becomes T. A missing key leaves "", and updateLastSyncDate then
     * falls back to the device clock.
     */
    void saveRemoteTimestamp(JSONObject json) {
        remoteTimestamp = "";
        try {
            remoteTimestamp = json.getString("remoteSyncTimeStamp")
                    .replaceAll("\\[|\\]", "").replaceAll("\"", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local goal id to cloud id, with the same empty, "0" and upload-on-miss rules as
     * resolveAppointmentId.
     */
    public String resolveGoalId(String goalId_, boolean fetchMissing) {
        if (DateTimeUtils.isNotEmpty(goalId_) && !goalId_.equals("0")) {
            String cloudId = db.getCloudId(
                    "goals", goalId_);
            if (DateTimeUtils.isNotEmpty(cloudId)) {
                return cloudId;
            } else if (fetchMissing
                    && fetchMissingRow(goalId_, SyncTable.GOALS, false)) {
                return db.getCloudId("goals",
                        goalId_);
            }

        }
        return "";
    }

	/**
	 * Raises the stored wrong-token flag; disableCloudSync calls it last.
	 */
	public void setSyncPending() {
		if (settings != null) {
			settings.setProblemWrongTokenCloudSync(true);
		}

	}

	/**
	 * Gets a login challenge for userEmail, encodes the password with it, and logs in. An "ERROR"
	 * challenge, a null one, or one of 10 characters or fewer gives -1. An empty password is sent
	 * unencoded.
	 */
	public int registerCloudAccountResult(String email, String password) {
		String loginChallenge = requestLoginChallenge();

		if (loginChallenge != null) {
			if (loginChallenge.equals("ERROR")) {
				return -1;
			} else {

				if (loginChallenge.length() > 10) {
					String encPassword = password;
					if (DateTimeUtils.isNotEmpty(password)) {
						Base64Encoder encoder = new Base64Encoder(loginChallenge);
						encPassword = encoder.encodeWithPrefix(password);
					}

					String username = "";

					return registerCloudAccount(email, encPassword, username, false);
				}
			}

		}
		return -1;
	}

    /**
     * Sends the row's cloud id and table name to the delete endpoint. An empty row id gives false
     * without a request. It returns true only on RESULT_OK.
     */
    public boolean deleteCloudRow(String rowId, SyncTable tablename_) {
        if (!DateTimeUtils.isNotEmpty(rowId)) {
            return false;
        }

        String tablename = tableName(tablename_);
        String url = syncDeleteUrl;
        String cloudId = db.getCloudId(tablename, rowId);

        try {

            JSONObject postParam = new JSONObject();
            postParam.put("cloudID", cloudId);
            postParam.put("table", tablename);
            postParam.put("email", userEmail);
            postParam.put("token", token);

            if (postSimpleCommand(url, postParam, false)) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            logError(e);
        }

        return false;
    }

    /**
     * Asks the server to delete every row of one table; true only on RESULT_OK.
     */
    public boolean deleteAllCloudRows(SyncTable tablename_) {

        String tablename = tableName(tablename_);
        String url = syncDeleteAllUrl;

        try {

            JSONObject postParam = new JSONObject();
            postParam.put("table", tablename);
            postParam.put("email", userEmail);
            postParam.put("token", token);

            if (postSimpleCommand(url, postParam, false)) {
                return true;
            }

        } catch (Exception e) {

            e.printStackTrace();
            logError(e);

        }


        return false;
    }

    /**
     * Despite the name, this uploads: it posts the local row so the server assigns a cloud id,
     * which sendRowsToCloud then stores. Calendar-provider appointments go through
     * sendGoogleAppointment. A category key is stripped and read from categories. The isotimer
     * tables trigger a full CloudCalendarSync run and report success. isChild becomes fetchMissing
     * for the uploaded row's own references.
     */
    public boolean fetchMissingRow(String rowId, SyncTable tableType, boolean isChild) {
        if (!(DateTimeUtils.isNotEmpty(rowId))) {
            return false;
        }
        String tablename = tableName(tableType);
        String tableUrl = tableEndpoint(tableType);
        if (tableType == SyncTable.APPOINTMENTS_GOOGLE) {
            return sendGoogleAppointment(rowId, false);
        }
        if (tableType != SyncTable.ISOTIMER_EVENTS
                && tableType != SyncTable.ISOTIMER_CALENDARS) {
            if (PlanFuture.isCategoryKey(rowId)) {
                rowId = PlanFuture.stripCategoryPrefix(rowId);
                tablename = "categories";
            }
            Cursor missingRow = db.getRowById(tablename, rowId);

            return sendRowsToCloud(missingRow, tableUrl, tablename, isChild, true, false);
        }

        isoTimerSync.syncNow(null);
        return true;
    }

    /**
     * Cloud id to local id, keeping the subtask form. For example, a subtask cloud id resolved to
     * local 9 comes back as "SUB_9", and a plain task id comes back unprefixed. On a miss with
     * fetchMissing, the row is pulled from the cloud first.
     */
    public String resolveTaskOrSubtaskRowId(String rowId, String tablename, boolean fetchMissing) {
        if (DateTimeUtils.isNotEmpty(rowId) && tablename != null) {
            if (EditSubTask.isSubTaskRowId(rowId)) {
                rowId = EditSubTask.stripSubPrefix(rowId);
                tablename = "subtasks";
            }
            String localId = db.getIdByCloudId(tablename, rowId);
            if (DateTimeUtils.isNotEmpty(localId)) {
                return tablename.equals("subtasks") ? "SUB_" + localId : localId;
            }
            if (fetchMissing && fetchMissingFromCloud(rowId, tableTypeForName(tablename), false)) {
                String fetchedId = db.getIdByCloudId(tablename, rowId);
                return tablename.equals("subtasks") ? "SUB_" + fetchedId : fetchedId;
            }
        }
        return "";
    }

    /**
     * Local id to cloud id for tasks, or for subtasks when the id is in subtask form, which keeps
     * the "SUB_" prefix on the result. Empty or "0" gives "". On a miss with fetchMissing, the row
     * is uploaded and its new cloud id read back.
     */
    public String resolveTaskId(String taskId, boolean fetchMissing) {
        if (DateTimeUtils.isNotEmpty(taskId) && !taskId.equals("0")) {
            SyncTable tableType = SyncTable.TASKS;
            String tablename;
            if (EditSubTask.isSubTaskRowId(taskId)) {
                taskId = EditSubTask.stripSubPrefix(taskId);
                tableType = SyncTable.SUBTASKS;
                tablename = "subtasks";
            } else {
                tablename = "tasks";
            }
            String cloudId = db.getCloudId(tablename, taskId);
            if (cloudId != null && cloudId.length() != 0) {
                return tablename.equals("subtasks") ? "SUB_" + cloudId : cloudId;
            }
            if (fetchMissing && fetchMissingRow(taskId, tableType, false)) {
                String fetchedId = db.getCloudId(tablename, taskId);
                return tablename.equals("subtasks") ? "SUB_" + fetchedId : fetchedId;
            }
        }
        return "";
    }

    /**
     * Pulls one table since its own last sync date and applies only that table's array. It returns
     * false when nothing came back, when the receive failed, or for ass_contacts without contacts
     * permission.
     */
    public boolean receiveTable(SyncTable table) {
        JSONObject cloudJson = fetchFromCloud(syncUrl, table, "", false);
        if (cloudJson != null) {
            if (table == SyncTable.TASKS) {
                if (receiveTasks(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.GOALS) {
                if (receiveGoals(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.APPOINTMENTS) {
                if (receiveAppointments(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.APPOINTMENTS_GOOGLE) {
                if (receiveGoogleAppointments(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.SPARETIME) {
                if (receiveSpareTimes(cloudJson)) {
                    return true;
                }
            } else if (table == SyncTable.NOTES) {
                if (receiveNotes(cloudJson)) {
                    return true;
                }
            } else if (table == SyncTable.CATEGORIES) {
                if (receiveCategories(cloudJson)) {
                    return true;
                }
            } else if (table == SyncTable.ASSIGNEDTIME) {
                if (receiveAssignedTimes(cloudJson)) {
                    return true;
                }
            } else if (table == SyncTable.ASS_NOTES) {
                if (receiveAssNotes(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.ASS_CONTACTS && contactsEnabled) {
                if (receiveAssContacts(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.ASS_ATTACHMENTS) {
                if (receiveAssAttachments(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.ASS_LOCATION) {
                if (receiveAssLocations(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.SUBTASKS) {
                if (receiveSubtasks(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.GOALSPANS) {
                if (receiveGoalSpans(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.REMINDERS) {
                if (receiveReminders(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.TASKEVENTS) {
                if (receiveTaskEvents(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.GOALPARENTS) {
                if (receiveGoalParents(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.BIRTHDAYS) {
                if (receiveBirthdays(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.ISOTIMER_CALENDARS) {
                if (isoTimerSync.applyCalendars(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.ISOTIMER_EVENTS) {
                if (isoTimerSync.applyEvents(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.PROGRESSREPORTS) {
                if (receiveProgressReports(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.PROGRESSITEMS) {
                if (receiveProgressItems(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.STICKERS) {
                if (receiveStickers(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.SHARINGS) {
                if (receiveSharings(cloudJson, true)) {
                    return true;
                }
            } else if (table == SyncTable.SHARINGS_LOG && receiveSharingsLog(cloudJson, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Form post of userEmail to the challenge endpoint; the reply is returned trimmed, "" on I/O
     * failure.
     */
    public String requestLoginChallenge() {
        String url = loginChallengeUrl;
        try {
            List<AbstractMap.SimpleEntry<String, String>> params =
                    new ArrayList<>();
            params.add(new AbstractMap.SimpleEntry<>("email", userEmail));
            params.add(new AbstractMap.SimpleEntry<>("fromMobile", "true"));

            return postForm(url, params);

        } catch (Exception e) {
            e.printStackTrace();
            logError(e);
            return "ERROR";
        }
    }

    /**
     * Turns cloud sync off and forgets the account: auto-sync off, email and user id cleared, the
     * cloud sync type disabled. The last sync date goes back to the sentinel, so a later sync
     * pulls from the start again.
     */
    public void disableCloudSync() {
        DateTimeUtils.logMessage("DISABLE CLOUD SYNC");
        settings.setAutoSyncCloud(false);
        settings.saveLoginEmail("");
        settings.setCloudUserId(0L);

        settings.setSyncEnabled(AppSettings.SyncType.Cloud, false);
        settings.setLastCloudSync("2010-01-01 00:00:00");

        setSyncPending();
    }

    // returns true when the fetched rows were applied
    public boolean fetchMissingFromCloud(String cloudID, SyncTable tableType, boolean isChild) {
        boolean needsFetch = false;
        String url = syncFetchByCloudIdUrl;
        JSONObject cloudJson = fetchFromCloud(url, tableType, cloudID, false);

        if (cloudJson != null) {
            if (tableType == SyncTable.GOALS) {
                if (!receiveGoals(cloudJson, isChild)) {
                    needsFetch = true;
                }
            } else if (tableType == SyncTable.TASKS) {
                if (!receiveTasks(cloudJson, isChild)) {
                    needsFetch = true;
                }
            } else if (tableType == SyncTable.APPOINTMENTS) {
                if (!receiveAppointments(cloudJson, isChild)) {
                    needsFetch = true;
                }
            } else if (tableType == SyncTable.NOTES) {
                if (!receiveNotes(cloudJson)) {
                    needsFetch = true;
                }
            } else if (tableType == SyncTable.ISOTIMER_CALENDARS) {
                if (!isoTimerSync.applyCalendars(cloudJson, isChild)) {
                    needsFetch = true;
                }
            } else if (tableType == SyncTable.ISOTIMER_EVENTS) {
                if (!isoTimerSync.applyEvents(cloudJson, isChild)) {
                    needsFetch = true;
                }
            }

        }

        return cloudJson != null && !needsFetch;
    }

    /**
     * Push endpoint for each table. SHARINGS and SHARINGS_LOG have none and get "". null or an
     * unlisted value falls back to the task endpoint.
     */
    public String tableEndpoint(SyncTable type) {
        String tableUrl = "";

        if (type == SyncTable.TASKS) {
            tableUrl = syncTaskUrl;
        } else if (type == SyncTable.APPOINTMENTS) {
            tableUrl = syncAppointmentUrl;
        } else if (type == SyncTable.GOALS) {
            tableUrl = syncGoalUrl;
        } else if (type == SyncTable.SPARETIME) {
            tableUrl = syncSpareTimeUrl;
        } else if (type == SyncTable.ASS_NOTES) {
            tableUrl = syncAssNoteUrl;
        } else if (type == SyncTable.ASSIGNEDTIME) {
            tableUrl = syncAssignedTimeUrl;
        } else if (type == SyncTable.CATEGORIES) {
            tableUrl = syncCategoryUrl;
        } else if (type == SyncTable.NOTES) {
            tableUrl = syncNoteUrl;
        } else if (type == SyncTable.ASS_ATTACHMENTS) {
            tableUrl = syncAssAttachmentsUrl;
        } else if (type == SyncTable.ASS_LOCATION) {
            tableUrl = syncAssLocationUrl;
        } else if (type == SyncTable.SUBTASKS) {
            tableUrl = syncSubtaskUrl;
        } else if (type == SyncTable.GOALSPANS) {
            tableUrl = syncGoalSpanUrl;

        } else if (type == SyncTable.TASKEVENTS) {
            tableUrl = syncTaskEventsUrl;
        } else if (type == SyncTable.ASS_CONTACTS) {
            tableUrl = syncAssContactUrl;
        } else if (type == SyncTable.REMINDERS) {
            tableUrl = syncReminderUrl;
        } else if (type == SyncTable.APPOINTMENTS_GOOGLE) {
            tableUrl = syncAppointmentsGoogleUrl;
        } else if (type == SyncTable.GOALPARENTS) {
            tableUrl = syncGoalParentUrl;
        } else if (type == SyncTable.BIRTHDAYS) {
            tableUrl = syncBirthdaysUrl;
        } else if (type == SyncTable.ISOTIMER_EVENTS) {
            tableUrl = syncIsoTimerEventsUrl;
        } else if (type == SyncTable.ISOTIMER_CALENDARS) {
            tableUrl = syncIsoTimerCalendarsUrl;
        } else if (type == SyncTable.STICKERS) {
            tableUrl = syncStickersUrl;
        } else if (type == SyncTable.PROGRESSREPORTS) {
            tableUrl = syncProgressReportsUrl;
        } else if (type == SyncTable.PROGRESSITEMS) {
            tableUrl = syncProgressItemsUrl;
        } else if (type == SyncTable.SHARINGS) {
            tableUrl = "";
        } else if (type == SyncTable.SHARINGS_LOG) {
            tableUrl = "";
        } else {
            tableUrl = syncTaskUrl;
        }

        return tableUrl;
    }

}
