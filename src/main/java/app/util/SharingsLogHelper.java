/*
 * Runs the sharings log around a host screen: it works out a sharing status from the database,
 * shows the "updated" toast, sets the log button's image and visibility, offers pending received
 * shares in an accept/decline dialog, and posts notifications from the background check. On the
 * screen path, onSharingsScreenShown calls showSharingsUpdatedToast, which refreshes the button,
 * then loadSharingReceived, which opens showAcceptDeclineDialog. The dialog's accept and decline
 * callbacks write the choice to the database and call loadSharingReceived again, so pending shares
 * are offered one after another. On the background path, checkNewSharings leads to
 * notifyUnseenSharings, buildSharingMessage and showSharingNotification. The only shared state is
 * the static lastAcceptTime, which spaces out dialogs.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.callback.Callback;
import app.dialog.PosNegDialog;
import app.ui.ImageTouchFeedbackListener;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.SharingsLog;
import com.selnevik.egoTimerPlus.R;

import java.util.Calendar;

/**
 * Helpers for the sharings log: the log button, the "updated" toast,
 * notifications about new log entries and the accept/decline dialog for received shares.
 */

public class SharingsLogHelper {
	/**
	 * Passed to startActivityForResult in openSharingsLog; onActivityResult matches it so the
	 * button is refreshed when the log activity returns.
	 */
	static final public int REQUEST_CODE_SHARINGS_LOG = 2669;
	/**
	 * Milliseconds at which the last accept/decline dialog was shown, shared by every caller in
	 * the process; it starts at 0, so the first request always passes the one-second check.
	 */
	private static long lastAcceptTime = 0;
	
	/**
	 * buildSharingMessage matches action names as raw strings rather than these constants, and it
	 * also handles "SHARE_DECLINED", which has no constant here.
	 */
	public enum SharingActionType {
		SHARE_RECEIVED,
		SHARE_ACCEPTED,
		INSERT,
		COMMENT,
		UPDATE,
		DELETE,
		COMPLETE
	};
	/**
	 * Values produced by getSharingStatus, tested in this order: No when the database check fails,
	 * Unseen when new log entries exist, Recent when entries exist from the last week, otherwise
	 * Old.
	 */
	public enum SharingStatus {Unseen, Recent, Old, No };
	
	public static void onSharingsScreenShown(Activity act,
			EgoTimerDatabase db, AppSettings dayViewHost,
			AppController appCtr, boolean fromOnResume, Callback onSharingsLoadedCb) {
		
		// The CHECK_NEW_SHARINGS extra forces a full check even when called from onResume; it is
		// removed so later resumes of the same intent are not forced as well.
		if (act.getIntent().hasExtra("CHECK_NEW_SHARINGS")) {
			act.getIntent().removeExtra("CHECK_NEW_SHARINGS");
			fromOnResume = false;
		}
		
		// From onResume the check runs only when the host says the log is due;
		// markSharingsLogCheck is called after loading to record that the check happened.
		if (!fromOnResume || dayViewHost.isSharingsLogDue()) {
			Activity activity = act;
			EgoTimerDatabase _db = db;
			AppController ctr = appCtr;
			AppSettings dv = dayViewHost;
			showSharingsUpdatedToast(activity, _db, ctr);
			loadSharingReceived(activity, _db, dv, ctr, onSharingsLoadedCb);
			dv.markSharingsLogCheck();
		}
	}
	
	public static void checkNewSharings(Context ctx, EgoTimerDatabase db, AppSettings dayViewHost, 
			AppController appCtr) {
		// Notifications need both conditions: status Unseen and the database reporting new sharing
		// notifications.
		SharingsLogHelper.SharingStatus status = getSharingStatus(db, appCtr);
		DateTimeUtils.logMessage("checkNewSharings FromBGService " + status.toString());
		if (status ==  SharingStatus.Unseen) {
			if (db.hasNewSharingNotifications()) {
				notifyUnseenSharings(ctx, db, appCtr, dayViewHost);		
			}
		}
	}

	/**
	 * The toast is shown only for Unseen, but the log button is refreshed in every case; the
	 * method always returns false.
	 */
	public static boolean showSharingsUpdatedToast( Activity act, EgoTimerDatabase db, AppController appCtr) {
		if (getSharingStatus(db, appCtr) == SharingStatus.Unseen) {
			Toast toast = Toast.makeText(act, act.getString(R.string.SharingsLogUpdated), Toast.LENGTH_SHORT);		
			toast.setGravity(Gravity.BOTTOM, 0, 20);
			toast.show();
		}
		
		updateLogButton(act, db, appCtr);
		
		return false;
	}
	
	/**
	 * Presents at most one pending share per call, taken from the row the cursor stands on. The
	 * accept and decline callbacks call back into this method, which walks through the remaining
	 * pending shares.
	 */
	public static void loadSharingReceived(Activity act,
			EgoTimerDatabase db, AppSettings dayViewHost, AppController appCtr, Callback cb) {
	    // START ASK FOR SHARING APPROVAL
    	appCtr.cleanupDatabaseIfNeeded();
    	Cursor curSharing = db.getPendingSharings(dayViewHost.getCloudUserId());
    	if (curSharing != null) {
    		if (curSharing.getCount() > 0 ) {
    			String rowId = curSharing.getString(curSharing.getColumnIndex("_id"));
				String itemId = curSharing.getString(curSharing.getColumnIndex("assId"));
				String itemCloudId = curSharing.getString(
						curSharing.getColumnIndex("assId_cloud"));
				String tblName = curSharing.getString(
						curSharing.getColumnIndex("table_type"));
				String comment  = curSharing.getString(
						curSharing.getColumnIndex("message"));
				String shareUserName = curSharing.getString(
						curSharing.getColumnIndex("user_name"));
				String sharedDate = curSharing.getString(
						curSharing.getColumnIndex("shared_date"));
				
				// Converts the raw timestamp for display; an empty or all-zero value becomes ""
				// and then adds no date line to the message.
				sharedDate = formatSharedDate(sharedDate, appCtr);

				// false keeps the long form of the message: date line, item title and sender
				// comment.
				boolean forNotification = false;
				String message = buildSharingMessage(act, shareUserName, "SHARE_RECEIVED", 
						db.getItemTitle(itemCloudId, itemId, tblName, dayViewHost.getLoginEmail()), tblName, comment,
						sharedDate, forNotification);
				
				showAcceptDeclineDialog(act, db, dayViewHost, appCtr, "SHARE_RECEIVED", message, tblName, 
						rowId, itemId, cb);
    		}
    		
    		// The cursor is closed after the dialog is built; every value it used was copied into
    		// Strings first.
    		curSharing.close();
    	}
    }

	/**
	 * Null, empty and the all-zero timestamp "0000-00-00 00:00:00" all map to "". Any other value
	 * is parsed as yyyy-MM-dd HH:mm:ss and reformatted by appCtr.formatDateString.
	 */
	public static String formatSharedDate(String sharedDate, AppController appCtr) {
		if (DateTimeUtils.isNotEmpty(sharedDate)) {
			if (!sharedDate.equals("0000-00-00 00:00:00")) {
				sharedDate = appCtr.formatDateString(sharedDate, "yyyy-MM-dd HH:mm:ss", true, false);
			} else {
				sharedDate = "";
			}
			
		} else {
			sharedDate = "";
		}
		
		return sharedDate;
	}

	/**
	 * Only categories, goals and tasks have localized button labels; every other table, including
	 * subtasks and notes, gets the fixed English fallback.
	 */
	private static String getAcceptShareLabel(Context ctx, String tblName) {
		if (tblName.equals("categories")) {
			return ctx.getString(R.string.AcceptShareList);
		} else if (tblName.equals("goals")) {
			return ctx.getString(R.string.AcceptShareGoal);
		} else if (tblName.equals("tasks")) {
			return ctx.getString(R.string.AcceptShareTask);
		}
		
		return "Accept shared item";
	}

	/**
	 * The long form is "<date>:\n<user> <label>:\n<title>:\n<comment>", and each missing part is
	 * left out. The notification form is just "<user> <label>". An unknown action type leaves only
	 * the user name and a trailing space, and a null action type returns "".
	 */
	public static String buildSharingMessage(Context ctx, String userName,
			String actionType, String actionTitle, String tblType, String comment,
			String sharedDate, boolean forNotification) {
		if(actionType==null) {
			return "";
		}
		
		String message = "";
		// The date line appears only in the long form, and only when formatSharedDate returned a
		// non-empty value.
		if (!forNotification && (DateTimeUtils.isNotEmpty(sharedDate))) {
			message += sharedDate+":\n";
		}
			
		message += userName+" ";
		
		if (actionType.equals("SHARE_RECEIVED")) {
				message += getSharedActionLabel(ctx, tblType);
		} else if (actionType.equals("SHARE_ACCEPTED")) {
			message += getAcceptedActionLabel(ctx, tblType);
		} else if (actionType.equals("SHARE_DECLINED")) {
			message += getDeclinedActionLabel(ctx, tblType);
		} else if (actionType.equals("UPDATE")) {
			message += getUpdateActionLabel(ctx, tblType);
		} else if (actionType.equals("DELETE")) {
			message += getDeleteActionLabel(ctx, tblType);
		} else if (actionType.equals("COMMENT")) {
			message += getCommentActionLabel(ctx, tblType);
		} else if (actionType.equals("COMPLETE")) {
			message += getCompleteActionLabel(ctx, tblType);
		}
		
		
		
		// Title and comment are appended only in the long form, each behind ":\n"; empty values
		// are skipped so no dangling separators appear.
		if (!forNotification) { // notifications only get the short text
		
			if (DateTimeUtils.isNotEmpty(actionTitle)) {
				message += ":\n" + actionTitle;
			}
			
			if (DateTimeUtils.isNotEmpty(comment)) {
				message += ":\n" + comment;
			}
			
		}
		
		return message;
	}

	/**
	 * Each label helper maps a table type to a localized string and returns a fixed English text
	 * for unmatched types.
	 */
	private static String getCommentActionLabel(Context ctx, String tblType) {
		if (tblType.equals("tasks")) {
			return  ctx.getString(R.string.LogActionCommentTask);
		} else if (tblType.equals("categories")) {
			return ctx.getString(R.string.LogActionCommentList);
		} else if (tblType.equals("isotimer_events")) {
			return ctx.getString(R.string.LogActionCommentEvent);
		} else if (tblType.equals("goals")) {
			return ctx.getString(R.string.LogActionCommentGoal);
		} else if (tblType.equals("notes")) {
			return ctx.getString(R.string.LogActionCommentNote);
		}
		return "Comment on item";
	}
	
	/**
	 * Subtasks share the task label here and in getUpdateActionLabel; the fallback text matches
	 * the update fallback.
	 */
	private static String getCompleteActionLabel(Context ctx, String tblType) {
		if (tblType.equals("tasks") || tblType.equals("subtasks")) {
			return  ctx.getString(R.string.LogActionCompleteTask);
		} else if (tblType.equals("isotimer_events")) {
			return ctx.getString(R.string.LogActionCompleteEvent);
		} else if (tblType.equals("goals")) {
			return ctx.getString(R.string.LogActionCompleteGoal);
		}

		return "Item updated";
	}

	private static String getDeleteActionLabel(Context ctx, String tblType) {
		if (tblType.equals("tasks")) {
			return  ctx.getString(R.string.LogActionDeleteTask);
		} else if (tblType.equals("categories")) {
			return ctx.getString(R.string.LogActionDeleteList);
		} else if (tblType.equals("isotimer_events")) {
			return ctx.getString(R.string.LogActionDeleteEvent);
		} else if (tblType.equals("goals")) {
			return ctx.getString(R.string.LogActionDeleteGoal);
		} else if (tblType.equals("notes")) {
			return ctx.getString(R.string.LogActionDeleteNote);
		}
		return "Item deleted";
	}

	private static String getAcceptedActionLabel(Context ctx, String tblType) {
		if (tblType.equals("tasks")) {
			return  ctx.getString(R.string.LogActionShareAcceptedTask);
		} else if (tblType.equals("categories")) {
			return ctx.getString(R.string.LogActionShareAcceptedList);
		} else if (tblType.equals("isotimer_events")) {
			return ctx.getString(R.string.LogActionShareAcceptedEvent);
		} else if (tblType.equals("goals")) {
			return ctx.getString(R.string.LogActionShareAcceptedGoal);
		} else if (tblType.equals("notes")) {
			return ctx.getString(R.string.LogActionShareAcceptedNote);
		}
		return "Item accepted";
	}

	private static String getDeclinedActionLabel(Context ctx, String tblType) {
		if (tblType.equals("tasks")) {
			return  ctx.getString(R.string.LogActionShareDeclinedTask);
		} else if (tblType.equals("categories")) {
			return ctx.getString(R.string.LogActionShareDeclinedList);
		} else if (tblType.equals("isotimer_events")) {
			return ctx.getString(R.string.LogActionShareDeclinedEvent);
		} else if (tblType.equals("goals")) {
			return ctx.getString(R.string.LogActionShareDeclinedGoal);
		} else if (tblType.equals("notes")) {
			return ctx.getString(R.string.LogActionShareDeclinedNote);
		}
		return "Item declined";
	}

	private static String getSharedActionLabel(Context ctx, String tblType) {
		if (tblType.equals("tasks")) {
			return  ctx.getString(R.string.LogActionShareTask);
		} else if (tblType.equals("categories")) {
			return ctx.getString(R.string.LogActionShareList);
		} else if (tblType.equals("isotimer_events")) {
			return ctx.getString(R.string.LogActionShareEvent);
		} else if (tblType.equals("goals")) {
			return ctx.getString(R.string.LogActionShareGoal);
		} else if (tblType.equals("notes")) {
			return ctx.getString(R.string.LogActionShareNote);
		}
		return "Item shared";
	}

	private static String getUpdateActionLabel(Context ctx, String tblType) {
		if (tblType.equals("tasks") || tblType.equals("subtasks")) {
			return  ctx.getString(R.string.LogActionUpdateTask);
		} else if (tblType.equals("categories")) {
			return ctx.getString(R.string.LogActionUpdateList);
		} else if (tblType.equals("isotimer_events")) {
			return ctx.getString(R.string.LogActionUpdateEvent);
		} else if (tblType.equals("goals")) {
			return ctx.getString(R.string.LogActionUpdateGoal);
		} else if (tblType.equals("notes")) {
			return ctx.getString(R.string.LogActionUpdateNote);
		}
		return "Item updated";
	}
	
	/**
	 * The appCtr parameter is not read here; the status depends only on the database and the
	 * current time.
	 */
	private static SharingStatus getSharingStatus(EgoTimerDatabase db,
			AppController appCtr) {
		if (!db.verifyDatabase()) {
			return SharingStatus.No;
		}
		
		if (db.hasNewSharingLog()) {
			return SharingStatus.Unseen;
		}
		
		// entries of the last week count as recent
		Calendar cal = Calendar.getInstance();
		// WEEK_OF_YEAR minus one steps back seven days, and Calendar.add rolls correctly across
		// month and year boundaries.
		cal.add(Calendar.WEEK_OF_YEAR, -1);
		// The cutoff is passed as a yyyy-MM-dd HH:mm:ss string, the same pattern formatSharedDate
		// parses.
		String from = DateTimeUtils.formatCalendar(cal, "yyyy-MM-dd HH:mm:ss");
		if (db.hasSharingsSince(from)) {
			return SharingStatus.Recent;
		}
		
		return SharingStatus.Old;
	}
	
	public static void onActivityResult(final Activity act,
			final EgoTimerDatabase db, final AppController appCtr, int requestCode, int resultCode,
			Intent data) {
		// resultCode and data are not examined; the button is refreshed whenever the log activity
		// returns.
		if (requestCode == SharingsLogHelper.REQUEST_CODE_SHARINGS_LOG) {
			updateLogButton(act, db, appCtr);
		}
	}

	public static void updateLogButton(final Activity act, EgoTimerDatabase db, AppController appCtr) {
		// Hosts whose layout lacks the button return silently here.
		ImageView btnLog = ((ImageView) act.findViewById(R.id.btnSharingsLog));
		if (btnLog == null)
			return;

		SharingsLogHelper.SharingStatus status = getSharingStatus(db, appCtr);
		DateTimeUtils.logMessage("SET BTN LOG " + status.toString());
		boolean isNewSharing = false;

		// Only Unseen selects the "new" background; Recent and Old both keep isNewSharing false.
		if (status == SharingStatus.Unseen) {
			isNewSharing = true;
		} else if (status == SharingStatus.Recent) {
			isNewSharing = false;
		}

		// When the database check fails, the button is hidden, and no image or listener is set.
		if (status == SharingStatus.No) {
			btnLog.setVisibility(View.GONE);
			return;
		}

		btnLog.setVisibility(View.VISIBLE);

		// The normal and pressed image ids are both derived from the same status, so the pressed
		// feedback matches the current state.
		int idNormal = Settings.getSharingsLogButtonBackground(isNewSharing, false);
		int idPressed = Settings.getSharingsLogButtonBackground(isNewSharing, true);

		btnLog.setImageResource(idNormal);

		// The touch listener is replaced on every refresh, so it always carries the latest image
		// ids; a tap opens the log.
		btnLog.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
			
			@Override
			public void onResult(Object response) {
				openSharingsLog(act);
			}
		}, null, idNormal, idPressed, TouchFeedbackListener.defaultSlop));
	}

	// START ASK FOR SHARING APPROVAL
	private static void showAcceptDeclineDialog(final Activity act, EgoTimerDatabase db, 
			AppSettings dayViewHost, AppController appCtr, String actionType, String message,
			final String tblType, final String rowId, final String itemId, 
			final Callback parentDoneCb) {
		
		// ignore repeated calls within one second
		long currTime = Calendar.getInstance().getTimeInMillis();
		// Drops requests that arrive within 1000 ms of the previous dialog being shown. For
		// example, with lastAcceptTime 5000, a call at 5600 sees 6000 > 5600 and returns. This
		// also applies to the reload that follows accepting or declining within that second.
		if ((lastAcceptTime+1000) > currTime) {
			return;
		}
		
		// The controller is bound to this item and table before the callbacks capture it for the
		// invite reply.
		final SharingController ctr = new SharingController(act, db, appCtr, dayViewHost);
		ctr.setRowAndTable(act, itemId, tblType);
		
		// The log entry is marked seen as soon as the dialog is prepared, before the user chooses.
		db.markSharingLogSeen(itemId, tblType, actionType);
		
		final Activity activity = act;
		final EgoTimerDatabase dB = db;
		final AppController ac = appCtr;
		final AppSettings dayViewCtrl = dayViewHost;
		final PosNegDialog dialog = new PosNegDialog(act, ViewUtils.getWindowWidth(act));
		final Callback onSharingLoadedCb = parentDoneCb;
		
		// On accept, the steps run in this order: send the async invite reply, store ACCEPTED,
		// assign tasks or subtasks to the signed-in user, dismiss the dialog, reload the next
		// pending share, then tell the parent.
		Callback acceptShareCb = new Callback() {
			
			@Override
			public void onResult(Object response) {
				DateTimeUtils.logMessage("UPDATE SHARING STATUS sharingRowId: " + rowId);

				ctr.acceptInviteAsync(true, false);

				dB.updateSharingStatus("ACCEPTED", rowId);

				long cloudUserId = dayViewCtrl.getCloudUserId();
				String userEmail = dayViewCtrl.getLoginEmail();
				
				if ( tblType.equals("tasks")) {
					dB.updateTaskAssignedUser(itemId, cloudUserId, userEmail, 1);
				} else if ( tblType.equals("subtasks")) {
					dB.updateSubtaskAssignee(itemId, cloudUserId, userEmail, 1);
				}
				
				dialog.dismiss();
				loadSharingReceived(activity, dB, dayViewCtrl,ac, onSharingLoadedCb);
				if (onSharingLoadedCb != null) onSharingLoadedCb.onResult(null);
			}
		};
		
		// On decline, the status becomes DECLINED and the local copy of the item is deleted; here
		// the reload runs before the dismiss.
		Callback rejectShareCb = new Callback() {
			
			@Override
			public void onResult(Object response) {
				ctr.acceptInviteAsync(false, false);

				dB.updateSharingStatus("DECLINED", rowId);

				dB.deleteEntry(itemId, tblType, dayViewCtrl.getLoginEmail());
				loadSharingReceived(activity, dB, dayViewCtrl, ac, onSharingLoadedCb);
				dialog.dismiss();
				if (onSharingLoadedCb != null) onSharingLoadedCb.onResult(null);
			}
		};
		
		String ok = getAcceptShareLabel(act, tblType);
		String cancel = act.getString(R.string.DeclineShare);
		
		dialog.setButtonTexts(ok, cancel);
		
		String sharedByUser = "";
		
		// An empty title is passed, so the dialog shows only the built message.
		dialog.create(sharedByUser, message, acceptShareCb, rejectShareCb);
		// The dialog can't be dismissed without a choice, so one of the two callbacks always
		// decides the share.
		dialog.setCancelable(false);
		dialog.show();
		
		// The timestamp is taken after show, so the one-second window starts when the dialog
		// appears.
		lastAcceptTime = Calendar.getInstance().getTimeInMillis();
	}
	
	private static void showSharingNotification(final Context ctx,
			final AppSettings dayViewCtrl, final String tblType,
			final String actionType, String title, String message) {
		// Vibration follows the host's reminder setting.
		boolean vibrate = dayViewCtrl.isUseVibrationForReminder();

		boolean onClear = false;
		String taskType = "sharingsTasks";
		// Calendar and event tables go to the "sharingsCalendar" notification type; all other
		// tables use "sharingsTasks".
		if (tblType.equals("calendars") || tblType.equals("isotimer_events"))
			taskType = "sharingsCalendar";
		int logo = R.drawable.icon_notifiy_sharings;

		ReminderManager.showNotification(ctx, taskType, title, message, onClear,
				vibrate, logo, false, 0l);
	}

	private static void notifyUnseenSharings( Context ctx, 
			EgoTimerDatabase db, AppController appCtr, AppSettings dayViewHost) {
		 
		 // Only the row the cursor stands on is read, and it becomes a single notification.
		 Cursor curSharing = db.getRecentSharingLogs("1");
		 
		 if (curSharing != null) {
				if (curSharing.getCount() > 0) {
					
					int comm_ID = curSharing.getColumnIndex("comment");
	    			int log_ID = curSharing.getColumnIndex("log");
	    			int user_name_ID = curSharing.getColumnIndex("user_name");
	    			int log_date_ID = curSharing.getColumnIndex("log_date");
	    			int predicate_ID = curSharing.getColumnIndex("predicate");
	    			int tbl_ID = curSharing.getColumnIndex("table_type");
	    			
	    			String actionType = curSharing.getString(log_ID);
	    			String comment = curSharing.getString(comm_ID);
	    			String userName = curSharing.getString(user_name_ID);
	    			String sharedDate = curSharing.getString(log_date_ID);
	    			String actionTitle = curSharing.getString(predicate_ID);
	    			String tblType = curSharing.getString(tbl_ID);
	    			// true selects the short message without date, title or comment, and the app
	    			// name is used as the notification title.
	    			boolean forNotification = true;
	    			
	    			// The date is still formatted, but the short form does not include it.
	    			sharedDate = formatSharedDate(sharedDate, appCtr);
					String message = buildSharingMessage(ctx, userName, actionType, 
							actionTitle, tblType, comment, sharedDate, forNotification);
	    			
	    			String title = ctx.getString(R.string.app_name);
	    			
	    			DateTimeUtils.logMessage("showNotificationFromSharingsLog TITLE " + title);
	    			
	    			showSharingNotification(ctx, dayViewHost, tblType, actionType, title, message);
				
					curSharing.moveToNext();
					

				}
				curSharing.close();
			}
		 
	}
	
	private static void openSharingsLog(Activity act) {
		Intent i = new Intent(act, SharingsLog.class);
		// Started for a result so that onActivityResult can refresh the button when the log
		// closes.
		act.startActivityForResult(i, SharingsLogHelper.REQUEST_CODE_SHARINGS_LOG);
	}
	
}
