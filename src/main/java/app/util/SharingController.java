/*
 * Shares a stored item with another cloud user. It lets the user pick or confirm a person, then
 * sends invites, task assignments, answers to invites and comments as form posts to the cloud
 * invite endpoint. It then writes the outcome back to the local database. Callers first fix the
 * target with setRowAndTable, which fills the row id, table type, cloud row id and share type
 * fields that every later post reads. Replies are handled in AsyncTask callbacks on the main
 * thread, where a stale or wrong token is refreshed and the request retried once. Invites that
 * cannot yet resolve a cloud row id are queued in a cache table, and processSharingsCache retries
 * them on an inexact ten-second alarm until the queue is empty.
 */
package app.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.Callback;
import calendar.CalendarStore;
import app.dialog.PosNegDialog;
import app.ui.EditViewHelper;
import app.ui.ImageTouchFeedbackListener;
import app.ui.TouchFeedbackListener;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.BackgroundSyncService;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Cloud.LoginChooser;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.InviteUser;
import com.selnevik.egoTimer.SideActivities.ShareMessage;
import com.selnevik.egoTimerPlus.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static app.ui.ViewUtils.getWindowWidth;
import static app.util.DeviceUtils.isOnline;
import static app.util.DateTimeUtils.isNotEmpty;
import static app.util.DateTimeUtils.logMessage;
import static app.util.DateTimeUtils.nullToEmpty;
import static app.util.DateTimeUtils.parseLongOrZero;
import static com.selnevik.egoTimer.Cloud.CloudSync.inviteUserUrl;
import static com.selnevik.egoTimer.Cloud.CloudSync.postForm;

/**
 * Handles sharing related actions:
 * inviting users, assigning tasks,
 * sending comments and the sharings cache.
 */
public class SharingController {
    /**
     * Set only by the Activity constructor and by onActivityResult; the Context constructor leaves
     * it null. The dialogs, screen launches and error toasts dereference it without a check, so
     * those paths need an Activity-built instance.
     */
    Activity activity;
    /**
     * Set only by the Context constructor; checkInternet falls back to it when activity is null.
     */
    private Context appContext;
    /**
     * Filled by setupSharingsLayoutTasks and passed to the InviteUser picker, so the picker can be
     * scoped to a goal or category.
     */
    String goalRowId;
    String categoryRowId;

    EgoTimerDatabase db;
    AppSettings itemInfo;
    AppController featureHelper;

    /**
     * Copied once from itemInfo at construction and sent as the token field of the invite, accept
     * and comment posts.
     */
    String token;
    String userName;
    CloudSync cloudClient;
    String userEmail;
    Callback callback;

    /**
     * Starts empty rather than null so that cleanSharedUserEmail and the cache-key lookups have a
     * string to work on before any pick has happened.
     */
    String sharedUserEmail = "";
    String sharedUserName;
    /**
     * When true, the invite post carries doNotSendEmail and updateAfterInvite records share status
     * 2 instead of 1.
     */
    boolean sharedUserIsMe = false;
    String rowId = "";
    /**
     * Empty means not yet resolved; ensureCloudRowId and openShareMessage then try to load it from
     * the local stores.
     */
    String cloudRowId = "";
    String tableType = "";
    /**
     * Either "invite" or "assign"; it is "assign" only for the tasks and subtasks tables.
     */
    String shareType;
    String message = "";
    /**
     * Cleared only when a cached row has do_not_send_email set to 1; together with sharedUserIsMe
     * it decides whether doNotSendEmail is posted.
     */
    boolean sendEmail = true;
    /**
     * Holds the id chosen in the picker; a successful invite overwrites it with the shared_user_id
     * from the server reply before it is written to the database.
     */
    long userId;
    long sharedUserIdAfterSend = 0;

    /**
     * Chooses the assign screen's mode: scoped to the category and goal when true, pick-all mode
     * when false.
     */
    boolean canInvite = false;

    /**
     * Used by processSharingsCache, which has no activity. The token, userName and userEmail
     * fields are copied from itemInfo at this point.
     */
    public SharingController(Context context, EgoTimerDatabase db, AppController featureHelper,
                             AppSettings itemInfo) {
        this.db = db;
        this.appContext = context;
        this.itemInfo = itemInfo;
        this.featureHelper = featureHelper;
        token = itemInfo.getCloudToken();
        userName = itemInfo.getCloudRefreshToken();
        cloudClient = new CloudSync(context, true);
        userEmail = itemInfo.getLoginEmail();
    }

    /**
     * Used by screens. Same setup as the Context constructor, but it stores the activity so that
     * dialogs, toasts and picker screens can be shown.
     */
    public SharingController(Activity activity, EgoTimerDatabase db, AppController featureHelper,
                             AppSettings itemInfo) {
        this.db = db;
        this.activity = activity;
        this.itemInfo = itemInfo;
        this.featureHelper = featureHelper;
        token = itemInfo.getCloudToken();
        userName = itemInfo.getCloudRefreshToken();
        cloudClient = new CloudSync(activity, true);
        userEmail = itemInfo.getLoginEmail();
    }

    /**
     * Opens InviteUser in pick-all mode. The goal row id is passed only for the goals table and
     * the category row id only for categories. The chosen user comes back through onActivityResult
     * under request code 3450. Without a valid login email it shows the login dialog instead.
     */
    public void pickUserToInvite() {
        if (itemInfo.isLoginEmailValid()) {
            Intent i = new Intent(activity, InviteUser.class);
            i.putExtra("EXTRA_TABLE_TYPE", this.tableType);
            if (this.tableType.equals("goals")) {
                i.putExtra("EXTRA_GOAL_ROWID", this.goalRowId);
            } else if (this.tableType.equals("categories")) {
                i.putExtra("EXTRA_CATEGORY_ROWID", this.categoryRowId);
            }
            i.putExtra("EXTRA_MODE_PICK_ALL", true);

            activity.startActivityForResult(i, 3450);
        } else {
            showLoginRequired();
        }
    }

    /**
     * Reduces the picked value to its first entry: trim, then cut at the first comma, then at the
     * first space. For example " one, two" becomes "one", and "one two" becomes "one".
     * sharedUserEmail must be non-null when this runs.
     */
    private void cleanSharedUserEmail() {
        sharedUserEmail = sharedUserEmail.trim();
        int pos = sharedUserEmail.indexOf(",");
        if (pos >= 0) {
            sharedUserEmail = sharedUserEmail.substring(0, pos);
        }

        pos = sharedUserEmail.indexOf(" ");
        if (pos >= 0) {
            sharedUserEmail = sharedUserEmail.substring(0, pos);
        }
    }

    /**
     * Posts the answer to an invite, sending the item under the assId key rather than rowId. It
     * returns the trimmed reply, or "" if anything throws; handleAcceptResult logs that "" as an
     * error because it is not "OK".
     */
    private String sendPostAcceptInvite(boolean acceptInvite) {
        logMessage("sendPostAcceptInvite I cloud_rowId " + cloudRowId);
        logMessage("sendPostAcceptInvite I table_type " + tableType);
        logMessage("sendPostAcceptInvite I user_email " + userEmail);
        logMessage("sendPostAcceptInvite I acceptInvite " + Boolean.toString(acceptInvite));

        try {
            List<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "acceptInvite", Boolean.toString(acceptInvite)));

            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "assId", cloudRowId));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "table_type", tableType));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "isClient", "true"));
            params.add(new AbstractMap.SimpleEntry<String, String>("email", userEmail));
            params.add(new AbstractMap.SimpleEntry<String, String>("token",
                    token));

            String result = postForm(inviteUserUrl, params);
            logMessage("RESULT sendPostAcceptInvite: " + result);
            return result.trim();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Posts an invite or assignment. If no cloud row id can be found, it returns the sentinel
     * "cloudIDNotExists" without touching the network, and handlePostResult turns that into a
     * queued retry. Any exception yields "", which fails JSON parsing in handlePostResult and ends
     * in an error toast.
     */
    private String sendPostInviteUser() {
        logMessage("sendPostInviteUser I cloud_rowId " + cloudRowId);
        if (!ensureCloudRowId())
            return "cloudIDNotExists";
        logMessage("sendPostInviteUser II cloud_rowId " + cloudRowId);

        try {
            List<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<AbstractMap.SimpleEntry<String, String>>();

            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "rowId", cloudRowId));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "table_type", tableType));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "share_type", shareType));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "shared_user_email", sharedUserEmail));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "message", message));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "isClient", "true"));
            params.add(new AbstractMap.SimpleEntry<String, String>("email",
                    userEmail));
            params.add(new AbstractMap.SimpleEntry<String, String>("token",
                    token));

            // The server is told not to mail the invitee when the user turned mail off or is
            // sharing with themselves.
            if (!sendEmail || sharedUserIsMe)
                params.add(new AbstractMap.SimpleEntry<String, String>(
                        "doNotSendEmail", "1"));

            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "pas4sd15", "YOUR_SHARED_SECRET"));

            String result = postForm(inviteUserUrl, params);

            logMessage("strRowId: " + rowId);
            logMessage("cloud_rowId: " + cloudRowId);
            logMessage("table_type:  " + tableType);
            logMessage("share_type:  " + shareType);
            logMessage("shared_user_email:  " + sharedUserEmail);
            logMessage("user_id:  " + userId);
            logMessage("message:  " + message);
            logMessage("email:  " + userEmail);

            logMessage("RESULT sendPostInviteUser: " + result);

            return nullToEmpty(result.trim());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * When offline it returns after checkInternet's toast and queues nothing, so the invite is
     * simply not sent. The post runs on a background thread and handlePostResult runs on the main
     * thread. bRetry is true only for the single retry after a token refresh, so a second
     * stale-token reply is not retried again.
     */
    private void inviteUserAsync(final boolean bRetry) {
        if (!checkInternet())
            return;

        AsyncTask<String, Void, String> at = new AsyncTask<String, Void, String>() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                handlePostResult(result, bRetry);
            }

            @Override
            protected String doInBackground(String... params) {
                final String result = sendPostInviteUser();
                return result;
            }

        };
        at.execute();
    }

    /**
     * Same cloud-id guard as the invite post. handleCommentResult has no case for the
     * "cloudIDNotExists" sentinel: it is not "OK", so it is logged as "ERROR SENDING MESSAGE" and
     * shown as an error toast.
     */
    private String sendPostSendComment(String comment) {
        logMessage("sendPostSendComment I cloud_rowId " + cloudRowId);
        if (!ensureCloudRowId())
            return "cloudIDNotExists";

        logMessage("sendPostSendComment II cloud_rowId " + cloudRowId);
        try {
            List<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<AbstractMap.SimpleEntry<String, String>>();

            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "rowId", cloudRowId));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "table_type", tableType));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "comment", comment));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "isClient", "true"));
            params.add(new AbstractMap.SimpleEntry<String, String>("email",
                    userEmail));
            params.add(new AbstractMap.SimpleEntry<String, String>("token",
                    token));

            String result = postForm(inviteUserUrl, params);

            logMessage("strRowId: " + rowId);
            logMessage("cloud_rowId: " + cloudRowId);
            logMessage("table_type:  " + tableType);
            logMessage("comment:  " + comment);

            logMessage("RESULT sendPostSendComment: " + result);

            return result.trim();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Writes one entry to the server-side sharing log. It identifies the sender by user id and
     * login email (sent as sharer_name) rather than by token. The reply is only logged and
     * returned; any exception gives "".
     */
    private static String sendPost_CreateSharingsLog(String log,
                                                     String cloud_rowId, String table_type, String user_id,
                                                     String comment, String loginEmail) {

        try {
            List<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "createLogEntry", "YOUR_LOG_ENTRY_SECRET"));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "user_id", user_id));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "sharer_name", loginEmail));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "rowId", cloud_rowId));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "table_type", table_type));
            params.add(new AbstractMap.SimpleEntry<String, String>("log", log));
            params.add(new AbstractMap.SimpleEntry<String, String>(
                    "comment", comment));

            String postForm = postForm(inviteUserUrl, params);

            logMessage("RESULT sendPost_CreateSharingsLog: " + postForm);
            return nullToEmpty(postForm.trim());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Styles the view, sets the corner background and hands TouchFeedbackListener both the normal
     * frame and a yellow selector drawable; a touch opens the assign-user screen.
     */
    private void bindAssignButton(TextView btnAssign) {
        EditViewHelper.styleTextView(btnAssign);

        int frameId = Settings.getCornerBg();
        btnAssign.setBackgroundResource(frameId);
        btnAssign.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object result) {
                openAssignUserScreen();
            }
        }, frameId, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Same styling as bindAssignButton; only the action differs: a touch opens the invite picker.
     */
    private void bindInviteButton(TextView btnInviteUser) {
        EditViewHelper.styleTextView(btnInviteUser);

        int frameId = Settings.getCornerBg();
        btnInviteUser.setBackgroundResource(frameId);
        btnInviteUser.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object result) {
                pickUserToInvite();
            }
        }, frameId, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Hides the button when the item is a task or subtask assigned to the current cloud user.
     * Otherwise it shows the normal share icon, switches to the pressed icon on touch, and opens
     * ShareMessage.
     */
    private void bindSendMessageButton(ImageView btnSendMessage, long assignedUserId) {
        if (isAssignedTaskToMe(assignedUserId)) {
            logMessage("IS ASSIGNED TASK TO ME");
            btnSendMessage.setVisibility(View.GONE);
            return;
        }

        btnSendMessage.setVisibility(View.VISIBLE);

        logMessage("IS NOT ASSIGNED TASK TO ME");
        final int normalShareIconId = Settings.getShareIcon(false);
        int pressedShareIconId = Settings.getShareIcon(true);
        btnSendMessage.setImageResource(normalShareIconId);
        btnSendMessage.setOnTouchListener(new ImageTouchFeedbackListener(
                new Callback() {
                    @Override
                    public void onResult(Object result) {
                        openShareMessage();
                    }
                }, normalShareIconId, pressedShareIconId));
    }

    /**
     * Cancelling the equal PendingIntent first leaves a single alarm. The first run is due 10000
     * ms from now and repeats roughly every 10000 ms. RTC alarms do not wake a sleeping device, so
     * runs can be delayed until it wakes.
     */
    private static void setUpRepeatingSharingsCacheCheck(Context context) {
        logMessage("setUpRepeatingSharingsCacheCheck ");

        PendingIntent pi = createSyncIntent(context);

        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        am.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + 10000, 10000,
                pi);
    }

    /**
     * Creates an AppController from the activity and db only when none was supplied, then starts
     * its background sync.
     */
    private void ensureFeatureHelper() {
        if (this.featureHelper == null) {
            this.featureHelper = new AppController(this.activity, this.db);
        }
        this.featureHelper.startBackgroundSync();
    }

    /**
     * Resolves the server id in one of three ways. isotimer_events look it up through
     * CalendarStore by row id and login email, which needs a non-null context; with a null context
     * cloudRowId keeps its previous value. calendars and appointments leave cloudRowId untouched.
     * Every other table reads it from db.getCloudId.
     */
    private void loadCloudRowId(Context context) {
        if (this.tableType.equals("isotimer_events")) {
            if (context != null) {
                CalendarStore iso = new CalendarStore(context);
                this.cloudRowId = iso.getIsoTimerCloudId(this.rowId, this.itemInfo.getLoginEmail());
            }
            logMessage("SET ROWID isotimer_events cloud_rowId: " + this.cloudRowId);
        } else if (this.tableType.equals("calendars") || this.tableType.equals("appointments")) {
            // no cloud id is loaded for calendars and appointments
        } else {
            this.cloudRowId = this.db.getCloudId(this.tableType, this.rowId);
        }
    }

    /**
     * Records a completed share locally: status 1 means shared with someone else and 2 means
     * shared with oneself. Tasks and subtasks also store the assignee id and name. isotimer_events
     * map the status through toSyncStatus and are updated only when a login email exists. Other
     * tables just get the shared flag. Any matching queued entry is then removed, and the retry
     * alarm is cancelled when an activity is available.
     */
    private void updateAfterInvite() {
        int isShared = 1;
        if (this.sharedUserIsMe)
            isShared = 2;
        if (this.tableType.equals("tasks")) {
            logMessage("updateTaskAssignedUserID user_id " + this.userId);
            logMessage("updateTaskAssignedUserID shared_user_id_aftersend " + this.sharedUserIdAfterSend);
            this.db.updateTaskAssignedUser(this.rowId, this.userId, this.sharedUserName, isShared);
        } else if (this.tableType.equals("subtasks")) {
            this.db.updateSubtaskAssignee(this.rowId, this.userId, this.sharedUserName, isShared);
        } else if (this.tableType.equals("isotimer_events")) {
            CalendarStore iso = new CalendarStore(this.activity);
            long iId = parseLongOrZero(this.rowId);
            String loginEmail = this.itemInfo.getLoginEmail();
            if (isNotEmpty(loginEmail)) {
                int bCloud = iso.toSyncStatus(isShared);
                iso.updateIsoTimerSharing(iId, bCloud, loginEmail);
            }
        } else {
            this.db.updateIsShared(this.tableType, this.rowId, isShared);
        }

        // The cache key is the invitee email, row id, table type and owner email, the same four
        // values used by countCacheSharings and saveCachedSharing.
        this.db.deleteCachedSharing(this.sharedUserEmail, this.rowId,
                this.tableType, this.userEmail);
        if (this.activity != null) {
            cancelSharingsCacheCheck(this.activity);
        }
    }

    /**
     * Resolves the cloud id on the calling thread and then sends the log post on a plain thread,
     * so the caller does not wait for the network. The comment is always empty, and the reply is
     * neither checked nor retried.
     */
    public static void sendUpdateLog(Context context, AppSettings itemInfo, final SharingsLogHelper.SharingActionType updateType, String rowId, final String tableType
    ) {
        final String userId = Long.toString(itemInfo.getCloudUserId());
        final String sharerName = itemInfo.getLoginEmail();

        logMessage("updateLog rowId " + rowId);
        final String cloudRowId = new CloudSync(context, true).resolveIdForTable(tableType, rowId, true);
        logMessage("updateLog m_rowId_cloud " + cloudRowId);

        Runnable run = new Runnable() {

            @Override
            public void run() {
                sendPost_CreateSharingsLog(updateType.toString(), cloudRowId, tableType, userId, "",
                        sharerName);
            }
        };
        new Thread(run).start();
    }

    /**
     * Builds an equal PendingIntent (same service, request code 0), so the cancel matches the
     * alarm armed by setUpRepeatingSharingsCacheCheck.
     */
    private static void cancelSharingsCacheCheck(Context context) {
        PendingIntent pi = createSyncIntent(context);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * Uses the activity when one is set and otherwise the application context. The offline toast
     * is shown only when an activity exists.
     */
    private boolean checkInternet() {
        Context ctx = this.activity != null ? this.activity : this.appContext;
        if (isOnline(ctx)) {
            return true;
        } else {
            if (this.activity != null) {
                Toast.makeText(this.activity, this.activity.getString(R.string.NoInternetConnectionAvailable),
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    /**
     * Both setUpRepeatingSharingsCacheCheck and cancelSharingsCacheCheck go through this method,
     * so they always refer to the same alarm. The intent targets BackgroundSyncService and carries
     * the STR_HANDLE_SHARINGS_CACHE extra.
     */
    private static PendingIntent createSyncIntent(Context context) {
        Intent intent = new Intent(context, BackgroundSyncService.class);
        intent.putExtra("STR_HANDLE_SHARINGS_CACHE", "");
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        return pi;
    }

    /**
     * When false, it only shows an error toast. When true, it queues the invite. The attempt count
     * starts at the number of existing entries with the same four-part key; for example, one
     * earlier entry makes the new one start at 1. It then starts background sync, arms the retry
     * alarm and tells the user the invite was sent, even though it is still pending.
     */
    private void handleInviteFailure(boolean bAddToCache) {
        if (!bAddToCache) {
            Toast.makeText(this.activity, this.activity.getString(R.string.Error), Toast.LENGTH_LONG).show();
        } else {
            int iNrAttempts = this.db.countCacheSharings(this.sharedUserEmail, this.rowId, this.tableType, this.userEmail);
            logMessage("handleInviteUserFailure  START CACHE PROCESS " + iNrAttempts);

            int sendEmailFlag = this.sendEmail ? 1 : 0;
            int isSharedUserIsMe = this.sharedUserIsMe ? 1 : 0;

            this.db.saveCachedSharing("send", iNrAttempts, this.cloudRowId, this.rowId, this.tableType, this.shareType, this.sharedUserEmail, this.userEmail, sendEmailFlag, isSharedUserIsMe, this.message);
            ensureFeatureHelper();
            setUpRepeatingSharingsCacheCheck(this.activity);
            showUserInvitedToast();
        }
    }

    /**
     * Dispatches on the raw reply: null means error; "cloudIDNotExists" means queue for retry;
     * "TOKEN OUTDATED" or anything starting with "WRONG_TOKEN" means refresh the token and retry
     * once. Any other reply must be JSON with result and shared_user_id. A parse failure,
     * including the "" returned after an exception, ends in an error toast. Only the JSON success
     * path reaches the local update, the confirmation toast and the callback.
     */
    private void handlePostResult(String result, boolean bRetry) {
        logMessage("HANDLE POST RESULT " + result);

        if (result == null) {
            handleInviteFailure(false);
            return;
        } else if (result.equals("cloudIDNotExists")) {
            logMessage("HANDLE POST RESULT cloudIDNotExists");
            handleInviteFailure(true);
            return;
        } else if (result.equals("TOKEN OUTDATED")) {
            // The refresh is tried only on the first attempt; a reply after the retry, or a failed
            // refresh, is reported as an error.
            if (!bRetry) {
                if (this.cloudClient.sendRefreshToken()) {
                    inviteUserAsync(true);
                    return;
                }
            }
            handleInviteFailure(false);
            return;
        } else if (result.startsWith("WRONG_TOKEN")) {
            if (!bRetry) {
                if (this.cloudClient.sendRefreshToken()) {
                    inviteUserAsync(true);
                    return;
                }
            }
            // A wrong token that cannot be refreshed also turns cloud sync off before reporting
            // the error.
            this.cloudClient.disableCloudSync();
            handleInviteFailure(false);
            return;

        } else {
            String myResult = "";
            try {
                JSONObject jObject = new JSONObject(result);
                myResult = jObject.getString("result");
                // The server's id for the invitee replaces the picked id, and the displayed name
                // falls back to the email address.
                this.userId = this.sharedUserIdAfterSend = jObject.getLong("shared_user_id");
                this.sharedUserName = this.sharedUserEmail;

                logMessage("myResult " + myResult);
                logMessage("shared_user_id_aftersend " + this.sharedUserIdAfterSend);

            } catch (Exception e) {
                e.printStackTrace();
                handleInviteFailure(false);
                return;
            }
        }

        updateAfterInvite();

        showUserInvitedToast();

        // The callback receives null; it is called only after a successful invite.
        if (SharingController.this.callback != null) {
            SharingController.this.callback.onResult(null);
        }
    }

    /**
     * Same token handling as handlePostResult, but a null reply is ignored, and any other non-"OK"
     * reply is only logged, with no toast.
     */
    private void handleAcceptResult(String result, boolean bRetry, boolean bAccept) {
        if (result == null) {

        } else if (result.equals("TOKEN OUTDATED")) {
            if (bRetry == false) {
                if (this.cloudClient.sendRefreshToken()) {
                    acceptInviteAsync(bAccept, true);
                    return;
                }
            }
            Toast.makeText(this.activity, this.activity.getString(R.string.Error), Toast.LENGTH_LONG).show();
        } else if (result.startsWith("WRONG_TOKEN")) {
            if (bRetry == false) {
                if (this.cloudClient.sendRefreshToken()) {
                    acceptInviteAsync(bAccept, true);
                    return;
                } else {
                    this.cloudClient.disableCloudSync();
                }
            } else {
                this.cloudClient.disableCloudSync();
            }
            Toast.makeText(this.activity, this.activity.getString(R.string.Error), Toast.LENGTH_LONG).show();
        } else {
            if (!result.equals("OK")) {
                logMessage("ERROR SENDING INVITE ACCEPTED");
            }
        }
    }

    /**
     * Same token handling as handleAcceptResult, except that any reply other than "OK" also shows
     * an error toast.
     */
    private void handleCommentResult(String result, boolean bRetry, String comment) {
        if (result == null) {

        } else if (result.equals("TOKEN OUTDATED")) {
            if (bRetry == false) {
                if (this.cloudClient.sendRefreshToken()) {
                    sendCommentAsync(comment, true);
                    return;
                }
            }
            Toast.makeText(this.activity, this.activity.getString(R.string.Error), Toast.LENGTH_LONG).show();
        } else if (result.startsWith("WRONG_TOKEN")) {
            if (bRetry == false) {
                if (this.cloudClient.sendRefreshToken()) {
                    sendCommentAsync(comment, true);
                    return;
                } else {
                    this.cloudClient.disableCloudSync();
                }
            } else {
                this.cloudClient.disableCloudSync();
            }
            Toast.makeText(this.activity, this.activity.getString(R.string.Error), Toast.LENGTH_LONG).show();
        } else {
            if (!result.equals("OK")) {
                logMessage("ERROR SENDING MESSAGE");
                Toast.makeText(this.activity, this.activity.getString(R.string.Error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs without an activity: it opens its own database and builds a controller from the
     * context. Each pass walks the queue until it drops or resends one row, then restarts itself.
     * Rows that still cannot resolve a cloud id get their attempt count raised, and the alarm is
     * armed again after the loop. An empty queue cancels the alarm and stops the cycle.
     */
    public static void processSharingsCache(Context context) {
        logMessage("handleSharingsCache ");
        EgoTimerDatabase db = new EgoTimerDatabase(context);
        db.open();
        Cursor c = db.getCachedSharings();
        if (c != null) {
            logMessage("handleSharingsCache c.getCount(): " + c.getCount());
            // An empty queue means nothing is left to retry, so the alarm is switched off here.
            if (c.getCount() == 0) {
                cancelSharingsCacheCheck(context);
                c.close();
                return;
            } else {
                AppSettings itemInfo = new AppSettings(context, db);
                AppController fh = new AppController(context,
                        db, itemInfo);
                SharingController sc = new SharingController(context, db,
                        fh, itemInfo);
                // Column positions are looked up once and reused for every row.
                int iStatus = c.getColumnIndex("status");
                int iNrAttempts = c.getColumnIndex("nr_attempts");
                int iRowId = c.getColumnIndex("assId");
                int iTableType = c.getColumnIndex("table_type");
                int iShareType = c.getColumnIndex("share_type");
                int iSharedUserEmail = c.getColumnIndex("shared_user_email");
                int iUserEmail = c.getColumnIndex("user_email");
                int iDoNotSendEmail = c.getColumnIndex("do_not_send_email");
                int iIsSharedUserIsMe = c.getColumnIndex("is_user_me");
                int iMessage = c.getColumnIndex("message");

                while (!c.isAfterLast()) {
                    c.getString(iStatus);
                    int iCurrNrAttempts = c.getInt(iNrAttempts);
                    logMessage("handleSharingsCache for cursor nrAttempts: " + iCurrNrAttempts);
                    String assid = c.getString(iRowId);
                    String table_type = c.getString(iTableType);

                    String share_type = c.getString(iShareType);
                    String shared_user_email = c.getString(iSharedUserEmail);
                    String user_email = c.getString(iUserEmail);
                    String message = c.getString(iMessage);
                    int intDoNotSendEmail = c.getInt(iDoNotSendEmail);
                    int intIDeDerSharedUserIsMe = c.getInt(iIsSharedUserIsMe);
                    logMessage("handleSharingsCache assId: " + assid);
                    // setRowAndTable reloads cloudRowId and derives shareType, then the cached
                    // values override shareType and the other per-row fields.
                    sc.setRowAndTable(context, assid, table_type);
                    sc.shareType = share_type;
                    sc.sharedUserEmail = shared_user_email;
                    sc.userEmail = user_email;
                    // The stored flags are 1 for "do not send email" and 1 for "shared with self";
                    // any other value means the opposite.
                    sc.sendEmail = (intDoNotSendEmail != 1);
                    sc.sharedUserIsMe = (intIDeDerSharedUserIsMe == 1);
                    sc.message = message;

                    // A row dropped here has failed six times. For example, a row saved with 0
                    // attempts is raised to 1, 2 … 6 on six failing passes, then deleted on the
                    // next pass when it reads 6.
                    if (iCurrNrAttempts > 5) {
                        db.deleteCachedSharing(shared_user_email, assid, table_type, user_email);
                        c.close();
                        cancelSharingsCacheCheck(context);
                        // Every branch that changes the table closes the cursor and re-enters, so
                        // each pass re-queries a fresh cursor. Cancelling first means the alarm
                        // stays off once the re-entered pass finds the cache empty. A pass that
                        // leaves rows behind arms it again.
                        SharingController.processSharingsCache(context);
                        return;
                    } else {
                        // The row is deleted before retryInvite, so the restarted pass does not
                        // resend it. If that asynchronous invite fails again, the failure handling
                        // can queue it anew.
                        if (sc.ensureCloudRowId()) {
                            logMessage("handleSharingsCache for cursor SUCCESS ");

                            db.deleteCachedSharing(shared_user_email, assid,
                                    table_type, user_email);
                            sc.retryInvite();
                            c.close();
                            cancelSharingsCacheCheck(context);
                            SharingController.processSharingsCache(context);
                            return;
                        } else {
                            logMessage("handleSharingsCache FAILURE");
                            // The attempt count is raised and the cursor moves on, so one failing
                            // row does not block the rows behind it.
                            db.updateCacheSharingAttempts(iCurrNrAttempts + 1,
                                    assid, table_type, shared_user_email,
                                    user_email);
                            c.moveToNext();
                        }
                    }
                }
                c.close();
                // Reached only when no row was dropped or resent, so the rows left behind keep the
                // retry alarm running.
                setUpRepeatingSharingsCacheCheck(context);
            }
        }

    }

    /**
     * Returns true only for tasks or subtasks whose positive assignee id equals the current cloud
     * user id. For example, -1 gives false; a goal assigned to the user's own id also gives false.
     */
    private boolean isAssignedTaskToMe(long userId) {
        logMessage("isAssignedTaskToMe table_type " + tableType);
        if (userId > 0) {
            if (!this.tableType.equals("tasks") && !this.tableType.equals("subtasks"))
                return false;

            if (userId == this.itemInfo.getCloudUserId())
                return true;
        }
        return false;
    }

    /**
     * A non-empty cached id returns true at once. Otherwise it loads through the activity, which
     * is null when called from processSharingsCache, so there an isotimer_events row keeps
     * whatever id it already had.
     */
    private boolean ensureCloudRowId() {
        if (isNotEmpty(this.cloudRowId)) {
            return true;
        } else {
            loadCloudRowId(this.activity);
        }
        return isNotEmpty(this.cloudRowId);
    }

    /**
     * Shown only when an activity exists, so cache retries stay silent.
     */
    private void showUserInvitedToast() {
        if (this.activity != null) {
            Toast.makeText(this.activity, this.activity.getString(R.string.UserInvited), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries to load a missing cloud id first; the screen is started even if the id is still empty.
     */
    private void openShareMessage() {
        if (!isNotEmpty(this.cloudRowId)) {
            loadCloudRowId(this.activity);
        }
        Intent i = new Intent(this.activity, ShareMessage.class);
        i.putExtra("EXTRA_ROWID", this.rowId);
        i.putExtra("EXTRA_CLOUD_ROWID", this.cloudRowId);
        i.putExtra("EXTRA_TABLE_TYPE", this.tableType);
        this.activity.startActivity(i);
    }

    //  PUBLIC METHODS

    public void inviteUser(long userId, String sharedUserEmail, String sharedUserName) {
        // Counts feature use before sending. The display name falls back to the email address,
        // then to "", so a null from both sources ends up as an empty string.
        this.itemInfo.incrementInviteUserFeatureUsed();
        this.sharedUserName = sharedUserName;
        if (!isNotEmpty(this.sharedUserName)) {
            this.sharedUserName = sharedUserEmail;
        }
        if (!isNotEmpty(this.sharedUserName)) {
            this.sharedUserName = "";
        }
        this.userId = userId;
        // Tasks and subtasks are assigned; every other table is invited, matching what
        // setRowAndTable derives.
        this.shareType = "invite";
        if (this.tableType.equals("tasks") || this.tableType.equals("subtasks"))
            this.shareType = "assign";
        inviteUserAsync(false);
    }

    /**
     * Callers start with bRetry false; only handleAcceptResult passes true, after a successful
     * token refresh. Offline, it returns without sending anything.
     */
    public void acceptInviteAsync(final boolean bAccept, final boolean bRetry) {
        if (!checkInternet())
            return;

        AsyncTask<String, Void, String> at = new AsyncTask<String, Void, String>() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                handleAcceptResult(result, bRetry, bAccept);
            }

            @Override
            protected String doInBackground(String... params) {
                final String result = sendPostAcceptInvite(bAccept);
                return result;
            }

        };
        at.execute();
    }

    /**
     * Same pattern as acceptInviteAsync: the comment text is captured so the single retry after a
     * token refresh resends the same text.
     */
    public void sendCommentAsync(final String comment, final boolean bRetry) {
        if (!checkInternet())
            return;

        AsyncTask<String, Void, String> at = new AsyncTask<String, Void, String>() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                handleCommentResult(result, bRetry, comment);
            }

            @Override
            protected String doInBackground(String... params) {

                final String result = sendPostSendComment(comment);
                return result;
            }

        };
        at.execute();
    }

    /**
     * The callback runs only after a successful invite in handlePostResult.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Must run before any post, because it sets the row and table the posts send. It reloads
     * cloudRowId through loadCloudRowId and resets shareType to "assign" for tasks and subtasks
     * and "invite" for everything else.
     */
    public void setRowAndTable(Context context, String rowId, String tableType) {
        this.rowId = rowId;
        this.tableType = tableType;
        loadCloudRowId(context);

        String shareType = "invite";
        if (tableType.equals("tasks") || tableType.equals("subtasks"))
            shareType = "assign";
        this.shareType = shareType;
    }

    /**
     * Does nothing if the screen has no llSharings view. For a shared item it shows the block with
     * an Invite user button wired to pickUserToInvite and hides the assigned-to text; otherwise it
     * hides the block. The send-message button is bound in both cases.
     */
    public void setupSharingsLayoutGoals(boolean bTaskIsShared) {
        LinearLayout llSharingForTasks = (LinearLayout) this.activity.findViewById(R.id.llSharings);
        if (llSharingForTasks == null)
            return;

        if (bTaskIsShared) {
            logMessage("setSharingsLayoutGoalsCategories IS SHARED");

            TextView txtIsShared = (TextView) this.activity
                    .findViewById(R.id.txtShared);

            TextView txtAssignedUser = (TextView) this.activity
                    .findViewById(R.id.txtAssignedTo);

            TextView btnAssignTaskUser = (TextView) this.activity
                    .findViewById(R.id.btnAssign);

            EditViewHelper.styleSecondaryText(txtIsShared);
            EditViewHelper.styleSecondaryText(txtAssignedUser);

            llSharingForTasks.setVisibility(View.VISIBLE);
            btnAssignTaskUser.setVisibility(View.VISIBLE);

            btnAssignTaskUser.setText(this.activity.getString(R.string.InviteUser));

            txtIsShared.setText(this.activity.getString(R.string.SharedBrackets));

            if (txtAssignedUser != null)
                txtAssignedUser.setVisibility(View.GONE);

            bindInviteButton(btnAssignTaskUser);
        } else {
            llSharingForTasks.setVisibility(View.GONE);
        }

        ImageView btnSendShareMessage = (ImageView) llSharingForTasks
                .findViewById(R.id.btnSendShareMessage);

        // -1 is never a positive id, so isAssignedTaskToMe is false and the send-message button
        // stays visible on goal and category screens.
        long assignedUserId = -1;

        bindSendMessageButton(btnSendShareMessage, assignedUserId);
    }

    /**
     * Stores the picker scope, then shows one of three states. With a positive assignee it shows
     * the assignee label and hides the assign button. With no assignee but canBeInvited true, it
     * shows the assign button. Otherwise it hides the block. All looked-up views must exist in
     * llSharings.
     */
    public void setupSharingsLayoutTasks(long assignedUserId,
                                         String assignedCloudUserName, boolean canBeInvited, String mCategoryRowId, String mGoalRowId) {
        logMessage("setSharingsLayoutTasks");
        this.canInvite = canBeInvited;
        this.categoryRowId = mCategoryRowId;
        this.goalRowId = mGoalRowId;
        LinearLayout llSharingForTasks = (LinearLayout) this.activity.findViewById(R.id.llSharings);

        TextView txtIsShared = (TextView) llSharingForTasks.findViewById(R.id.txtShared);

        TextView txtAssignedUser = (TextView) llSharingForTasks.findViewById(R.id.txtAssignedTo);

        TextView btnAssignTaskUser = (TextView) llSharingForTasks.findViewById(R.id.btnAssign);

        ImageView btnSendShareMessage = (ImageView) llSharingForTasks.findViewById(R.id.btnSendShareMessage);

        ImageView imgAssignedTo = (ImageView) llSharingForTasks.findViewById(R.id.imgAssignedTo);

        EditViewHelper.styleSecondaryText(txtIsShared);
        EditViewHelper.styleSecondaryText(txtAssignedUser);

        int iResource = R.drawable.task_assigned_tiny;

        // Tablets get 16sp text and the full-size icon; other devices get 12sp and the tiny icon.
        if (this.itemInfo.isTablet()) {
            txtIsShared.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            txtAssignedUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            btnAssignTaskUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            iResource = R.drawable.task_assigned;

        } else {
            txtIsShared.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txtAssignedUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            btnAssignTaskUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        imgAssignedTo.setImageResource(iResource);

        if (assignedUserId > 0) {
            llSharingForTasks.setVisibility(View.VISIBLE);
            btnAssignTaskUser.setVisibility(View.GONE);
            txtIsShared.setText(this.activity.getString(R.string.AssignedTask));

            // For the current user, the passed name is replaced by the "assigned to me" string,
            // and tapping the label reopens the assign screen.
            if (this.itemInfo.isCloudUserId(assignedUserId)) {
                txtAssignedUser.setVisibility(View.VISIBLE);
                assignedCloudUserName = this.activity.getString(R.string.AssignedToMe);
                txtAssignedUser.setText(assignedCloudUserName);
                bindAssignButton(txtAssignedUser);
            } else if (!isNotEmpty(assignedCloudUserName)) {
                txtAssignedUser.setVisibility(View.GONE);
            } else {
                txtAssignedUser.setVisibility(View.VISIBLE);
                txtAssignedUser.setText(assignedCloudUserName);
                bindAssignButton(txtAssignedUser);
            }

        } else if (canBeInvited) {
            llSharingForTasks.setVisibility(View.VISIBLE);
            btnAssignTaskUser.setVisibility(View.VISIBLE);

            txtAssignedUser.setVisibility(View.GONE);

            bindAssignButton(btnAssignTaskUser);

        } else {
            llSharingForTasks.setVisibility(View.GONE);
        }
        bindSendMessageButton(btnSendShareMessage, assignedUserId);
    }

    /**
     * Only stores the invitee; nothing is sent until inviteUser or confirmInviteParticipant runs.
     * The int id is widened to long.
     */
    public void setSharedUser(int iUserID, String sharedUserEmail,
                              String sharedUserName, boolean bShared_user_is_me) {
        this.userId = iUserID;
        this.sharedUserEmail = sharedUserEmail;
        this.sharedUserName = sharedUserName;
        this.sharedUserIsMe = bShared_user_is_me;
    }

    /**
     * The dialog shows the invitee's email. Confirming invites using the fields as they are at
     * that moment; either button closes the dialog.
     */
    public void confirmInviteParticipant() {
        final PosNegDialog dialog = new PosNegDialog(this.activity,
                getWindowWidth(this.activity));
        dialog.create(this.activity.getString(R.string.ConfirmInviteParticipant), sharedUserEmail,
                new Callback() {
                    @Override
                    public void onResult(Object result) {
                        inviteUser(userId, sharedUserEmail, sharedUserName);
                        dialog.dismiss();
                    }
                }, new Callback() {
                    @Override
                    public void onResult(Object result) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Confirming finishes the current activity before starting LoginChooser; the other button only
     * closes the dialog.
     */
    public void showLoginRequired() {
        final PosNegDialog dialog = new PosNegDialog(this.activity,
                getWindowWidth(this.activity));
        dialog.create(this.activity.getString(R.string.LoginRequired), "", new Callback() {
                    @Override
                    public void onResult(Object result) {
                        Intent i = new Intent(activity, LoginChooser.class);
                        activity.finish();
                        activity.startActivity(i);
                        dialog.dismiss();
                    }
                },
                new Callback() {
                    @Override
                    public void onResult(Object result) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * If itemInfo says the invite feature is not available, it shows a message or upsell instead.
     * With a valid login email, tasks and subtasks open the assign screen and other tables open
     * the invite picker; without one, the login dialog is shown.
     */
    public void onSharingClicked() {
        if (!this.itemInfo.shouldShowInviteUser(this.featureHelper)) {
            this.featureHelper.showMessageOrFreemium(this.activity, R.string.Feature_Collaborate);
            return;
        }

        if (this.itemInfo.isLoginEmailValid()) {
            if (this.tableType.equals("tasks") || this.tableType.equals("subtasks")) {
                openAssignUserScreen();
            } else {
                pickUserToInvite();
            }
        } else {
            SharingController.this.showLoginRequired();
        }
    }

    /**
     * Safe to call on screens without llSharings; the lookup result is null-checked.
     */
    public void hideSharings() {
        logMessage("hide Sharings");

        LinearLayout llSharingForTasks = (LinearLayout) this.activity.findViewById(R.id.llSharings);
        if (llSharingForTasks != null) {
            llSharingForTasks.setVisibility(View.GONE);
        }
    }

    /**
     * Starts with bRetry false, so this send gets its own one-time token refresh.
     */
    public void retryInvite() {
        inviteUserAsync(false);
    }

    /**
     * Opens InviteUser with the invitee's email and name already filled in, and the item title
     * sent as PREDICATE. It uses the same request code 3450, so the result goes through
     * onActivityResult.
     */
    public void openInviteUserScreen() {
        if (this.itemInfo.isLoginEmailValid()) {
            Intent i = new Intent(this.activity, InviteUser.class);
            i.putExtra("EXTRA_INVITE_WITHOUT_SELECT", true);
            String title = db.getItemTitle(cloudRowId, rowId, tableType, itemInfo.getLoginEmail());
            i.putExtra("PREDICATE", title);
            i.putExtra("EXTRA_TABLE_TYPE", this.tableType);
            i.putExtra("EXTRA_INVITE_EMAIL", this.sharedUserEmail);
            i.putExtra("EXTRA_INVITE_NAME", this.sharedUserName);
            this.activity.startActivityForResult(i, 3450);
        } else {
            showLoginRequired();
        }
    }

    /**
     * Rebinds the activity so the dialogs and toasts that follow use the one receiving the result.
     * Only request code 3450 with RESULT_OK and non-null data is handled; a missing user id reads
     * as 0. A self-share is sent at once, while any other invitee must confirm in a dialog first.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        this.activity = activity;
        if (requestCode == 3450 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                userId = data.getLongExtra("CHOSEN_USER_ID", 0);
                sharedUserEmail = data.getStringExtra("CHOSEN_USER_EMAIL");
                cleanSharedUserEmail();
                sharedUserName = data.getStringExtra("CHOSEN_USER_NAME");
                sharedUserIsMe = data.getBooleanExtra("CHOSEN_USER_ISME", false);
                message = data.getStringExtra("MESSAGE");

                if (sharedUserIsMe) {
                    inviteUser(userId, sharedUserEmail, sharedUserName);
                } else {
                    confirmInviteParticipant();
                }

            }
        }
    }

    /**
     * When canInvite is true, the picker is scoped to the stored category and goal; otherwise it
     * runs in pick-all mode. The item title is sent as PREDICATE, and the result comes back under
     * request code 3450.
     */
    public void openAssignUserScreen() {
        if (this.itemInfo.isLoginEmailValid()) {
            Intent i = new Intent(this.activity, InviteUser.class);
            i.putExtra("EXTRA_ASSIGN_TASK", true);
            i.putExtra("EXTRA_TABLE_TYPE", this.tableType);

            if (this.canInvite) {
                i.putExtra("EXTRA_CATEGORY_ROWID", this.categoryRowId);
                i.putExtra("EXTRA_GOAL_ROWID", this.goalRowId);
            } else {
                i.putExtra("EXTRA_MODE_PICK_ALL", true);
            }
            String title = db.getItemTitle(cloudRowId, rowId, tableType, itemInfo.getLoginEmail());
            i.putExtra("PREDICATE", title);
            this.activity.startActivityForResult(i, 3450);
        } else {
            showLoginRequired();
        }
    }
}
