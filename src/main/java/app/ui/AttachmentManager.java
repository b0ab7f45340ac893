/*
 * Builds and maintains the attachment panel of an item editor, where the item is identified by
 * parentRowId and tableType. The panel lists comments, progress reports, diary progress, subtasks
 * or child goals, locations, notes and drawings, contacts and members, and file, photo and audio
 * attachments. refreshAttachments clears the container and starts a ContentPanel, which runs
 * loadAll on a background thread. Each loader queues its rows through addView, and those rows are
 * attached on the UI thread in posting order. The attach button opens menus that start pickers
 * with startActivityForResult, and the host activity must pass their results to
 * handleActivityResult, which stores them and reloads the panel. For calendar-backed items
 * (isAccountTable), notes, locations and attendees are read from and written to CalendarStore text
 * instead of database rows.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Ass_Contacts;
import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.FingerPaint.FingerPaint_Activity;
import com.selnevik.egoTimer.Map;
import com.selnevik.egoTimer.Note_Entry;
import com.selnevik.egoTimer.ProgressReport.CreateProgressReport;
import com.selnevik.egoTimer.ProgressReport.ProgressOverview;
import com.selnevik.egoTimer.ProgressReport.ProgressReport;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.DiaryTimelineTask;
import com.selnevik.egoTimer.SideActivities.AudioRecorderActivity;
import com.selnevik.egoTimer.SideActivities.InviteUser;
import com.selnevik.egoTimerPlus.R;

import app.feature.FeatureConst;
import app.feature.FeatureFlag;
import io.PathResolver;
import app.util.AppSettings;
import app.util.DeviceUtils;
import app.util.MimeUtils;
import app.util.PermissionHelper;
import app.util.ReminderManager;
import app.util.SharingController;
import app.util.Utils;
import app.model.AppointmentType;
import app.model.ContactFields;
import app.model.ContactInfo;
import app.model.Invitation;
import app.model.LocationItem;
import calendar.CalendarStore;
import calendar.ContactEntry;
import app.callback.Callback;
import app.callback.DateCallback;
import callback.ListListener;
import app.callback.TimeSetListener;
import app.dialog.ConfirmDialog;
import app.dialog.DatePickerDialog2;
import app.dialog.ItemsDialog;
import app.dialog.PosNegDialog;
import app.dialog.TextInputDialog;
import app.dialog.TimePickerDialog2;
import app.cloud.sync.ContactLookup;
import app.subtasks.GoalRowBuilder;
import app.subtasks.SubtaskListBuilder;
import progress.ProgressItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Manages the dynamic attachment section (notes, contacts, photos, audio,
 * locations, drawings, progress items, and subtasks) shown below the content
 * area in task/goal/appointment editors.
 *
 * Configurable via setters; {@link #loadAll()} populates the attachment
 * container view.
 */
public class AttachmentManager {

	// Parent context
	Activity activity;

	EgoTimerDatabase database;
	AppController controller;
	AppSettings settings;
	LayoutInflater inflater;
	DeviceUtils deviceUtils;
	SubtaskListBuilder subtaskBuilder;
	GoalRowBuilder goalBuilder;
	ScrollView scrollView;
	SharingController sharing;
	/**
	 * Current background loader. refreshAttachments replaces it on each reload, and addView goes
	 * through it, so rows can only be queued after a refresh has created it.
	 */
	ContentPanel contentPanel;

	/**
	 * Receives every queued row. refreshAttachments empties it, updateBackground tints it, and the
	 * subtask and goal panels are looked up in it by the ids 398 and 399.
	 */
	LinearLayout container;

	// Configuration
	String parentRowId;
	/**
	 * Table name of the parent item. The code compares it with "tasks", "subtasks",
	 * "appointments", "goals", "notes", "categories" and the two EditAppointment table types to
	 * decide storage, menu text and invite rules.
	 */
	String tableType;
	/**
	 * The four filter fields are set only by setDateRange and read only by addProgressForDay.
	 * filterDate is the day in FORMAT, filterTime is passed as the status argument of
	 * getProgressItems, and filterFirst and filterSecond are the year and month of the range.
	 */
	String filterDate;
	String filterTime;
	int filterFirst;
	int filterSecond;
	/**
	 * Newline-separated note lines of a calendar-backed item. Each non-empty line becomes one row,
	 * and saving or deleting a line rewrites the whole text into the calendar event.
	 */
	String notesText = "";
	String description = "";
	boolean tablet = false;
	/**
	 * Number of rows loaded in the current pass. refreshAttachments resets it, each loader raises
	 * it, and the subtask and goal builders add their counts through a listener. updateBackground
	 * tints the container only while it is above zero.
	 */
	int attachmentCount = 0;
	/**
	 * When true, saveAppointmentAt creates device-calendar events, and account-type tables count
	 * as calendar-backed in isAccountTable.
	 */
	boolean useCalendarProvider = false;
	boolean loginEmailValid = false;
	String accountPackage = "";
	int textColor = Color.WHITE;

	// Feature flags
	boolean subtasksEnabled = false;
	boolean goalsEnabled = false;
	boolean appointmentsEnabled = false;
	boolean tasksEnabled = false;
	boolean progressReportsEnabled = false;
	boolean byDayEnabled = false;
	boolean newNoteFromGoal = false;
	/**
	 * When set, the subtask list and the add-subtask dialog use "SUB_" + parentRowId as the
	 * parent, so the parent item is treated as a subtask.
	 */
	boolean subtaskMode = false;
	int selectedIndex = 0;

	// Scroll state
	int savedScrollY = 0;
	/**
	 * Called after the add menu creates an appointment (saveAppointmentAt) or a task
	 * (openAddTaskDialog), so the host can refresh its own views.
	 */
	Callback onSaved;
	Callback onAttachClick;
	List<ContactInfo> contacts;
	List<Invitation> invitations;
	/**
	 * Photo attachments collected during loadAttachments. addPendingAttachments lays them out as
	 * cards, three to a row, after all the other attachment rows.
	 */
	List<ContactFields> pendingAttachments;

	// Misc
	int defaultRequest = 2321;
	/**
	 * Size in dp of the captured-photo preview decoded for the title dialog. It is scaled by
	 * density in handleCaptureResult.
	 */
	int maxPhotoWidth = 100;
	int maxPhotoHeight = 100;

	// Attachment types, storage folder and request codes
	public static String TYPE_PHOTO = "att_type_photo";
	public static String TYPE_AUDIO = "att_type_audio";
	public static String TYPE_FILE = "att_type_file";
	/**
	 * Folder under the app's files directory, external when mounted, in which createAttachmentFile
	 * places copied files.
	 */
	public static String FILES_DIR = "/isoTimer/Files/";
	public static String NOTETYPE_DRAWING = "notetype_drawing";
	public static String NOTETYPE_TEXT = "notetype_text";
	/**
	 * Request codes for picking a new location and for showing an existing one.
	 * handleActivityResult inserts a location for the first and updates pendingLocationRowId for
	 * the second.
	 */
	public static int REQUEST_MAP = 351;
	public static int REQUEST_DISPLAY_LOCATION = 352;
	/**
	 * The date picked in the date picker and the time picked in the time picker. Both appointment
	 * creators build the event from these fields. updateDateNow fills the date from Calendar, so
	 * the month is zero-based there.
	 */
	private int nowYear;
	private int nowMonth;
	private int nowDay;
	private int pickerHour;
	private int pickerMinute;
	/**
	 * Row id of the location last opened in display mode. The REQUEST_DISPLAY_LOCATION result
	 * writes the returned coordinates and title back to this row.
	 */
	private String pendingLocationRowId = "";

	/**
	 * Passed to progress-report and diary views so that a change made inside them reloads the
	 * whole panel.
	 */
	Callback refreshCallback = new Callback() {
		@Override
		public void onResult(Object o) {
			refreshAttachments();
		}
	};

	// Pixel density values
	float density;
	int dp2;
	int dp5;
	int dp10;
	int dp25;
	int dp100;

	// Dialog theme resource ID
	int dialogStyle = 0;

	// Icon resources
	int iconNote;
	int iconComment;
	int iconLocation;
	int iconAudio;
	int iconContact;
	int iconFile;
	int iconDelete;

	// Pre-cached resource
	private int selectorBackground;

	/**
	 * Date-time pattern used for creation timestamps, appointment start and end strings, and the
	 * diary date check in addProgressForDay.
	 */
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Settings must exist before the tablet and calendar flags are read, and the dp sizes and icon
	 * ids must be set before any row is built. The constructor wires the attach button and the
	 * container but loads no rows. load or refreshAttachments does that.
	 */
	public AttachmentManager(Activity activity, AppController controller, String parentRowId, String tableType, EgoTimerDatabase database) {
		this.activity = activity;
		this.parentRowId = parentRowId;
		this.tableType = tableType;
		this.database = database;
		this.controller = controller;
		this.deviceUtils = new DeviceUtils(activity);
		this.settings = new AppSettings(activity, database, deviceUtils);
		this.tablet = this.settings.isTablet();
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Initialize pixel density constants
		this.dp2 = ViewUtils.dpToPx(activity, 2);
		this.dp5 = ViewUtils.dpToPx(activity, 5);
		this.dp10 = ViewUtils.dpToPx(activity, 10);
		this.dp25 = ViewUtils.dpToPx(activity, 25);
		this.dp100 = ViewUtils.dpToPx(activity, 100);
		this.density = activity.getResources().getDisplayMetrics().density;

		// Cache theme-dependent selector background
		this.selectorBackground = Settings.isSmallLayout()
				? R.drawable.bg_shape_selector_yellow
				: R.drawable.bg_shape_selector_newlight;

		// These two flags are read once here. isAccountTable and canInviteUsers depend on them for
		// the rest of the object's life.
		this.useCalendarProvider = this.settings.isUseCalendarProvider();
		this.loginEmailValid = this.settings.isLoginEmailValid();

		initTextColor();
		loadIconResources();
		setupAttachButton();

		// Wire the attachments container of the content view
		setContainer((LinearLayout) activity.findViewById(R.id.llAttachments));

		// Progress-report and sharing table upgrades
		this.settings.upgradeProgressReportTablesIfNeeded();
		this.settings.upgradeSharingTablesIfNeeded();
	}

	/*
	 * Public/package-level API
	 */

	private void rememberScrollPosition() {
		// Stored before another activity is started. After the next full reload, restoreScroll
		// scrolls back to this offset.
		savedScrollY = (int) currentScrollY();
	}

	public void setScrollView(ScrollView sv) {
		scrollView = sv;
	}

	public void setOnAttachClick(Callback c) {
		onAttachClick = c;
	}

	public void setOnChangedListener(Callback c) {
		onSaved = c;
	}

	/**
	 * Parameter order differs from field order: year goes to filterFirst and month to
	 * filterSecond. addProgressForDay passes them back as (month, year) to isOutOfRange and as
	 * (year, month) to createItemRow.
	 */
	public void setDateRange(String fullDate, String dayTitle, int year, int month) {
		filterDate = fullDate;
		filterTime = dayTitle;
		filterFirst = year;
		filterSecond = month;
	}

	public void setRowId(String id) {
		parentRowId = id;
	}

	public void setDescription(String notes, String desc) {
		notesText = notes;
		description = desc;
	}

	public void setSubtaskMode(boolean val) {
		subtaskMode = val;
	}

	public void setProgressReportsEnabled(boolean val) {
		progressReportsEnabled = val;
	}

	public void setAppointmentsEnabled(boolean val) {
		appointmentsEnabled = val;
	}

	public void setTasksEnabled(boolean val) {
		tasksEnabled = val;
	}

	public void setSubtasksEnabled(boolean val) {
		subtasksEnabled = val;
	}

	public void setGoalsEnabled(boolean val) {
		goalsEnabled = val;
	}

	public void setByDayEnabled(boolean val) {
		byDayEnabled = val;
	}

	/** The item's own list at the top: subtasks of a task, child goals of a goal. */
	public void setShowHeader(boolean val) {
		// A goal's own list is its child goals, and every other table shows subtasks. Only one of
		// the two flags is changed by each call.
		if(tableType.equals("goals")) {
			goalsEnabled = val;
		} else {
			subtasksEnabled = val;
		}
	}

	/** Progress reports below the lists. */
	public void setShowFooter(boolean val) {
		progressReportsEnabled = val;
	}

	/** The "Task" entry of the add menu. */
	public void setShowAddButton(boolean val) {
		tasksEnabled = val;
	}

	/** Appointments linked to the goal: the "Appointment" entry of the add menu. */
	public void setShowGoalLinks(boolean val) {
		appointmentsEnabled = val;
	}

	/** The day's progress items (diary), for the range set by setDateRange. */
	public void setVisibleAttachments(boolean val) {
		byDayEnabled = val;
	}

	/** Builds the panel: clears it and loads every section in the background. */
	public void load() {
		refreshAttachments();
	}

	public void setAccountType(String pkg) {
		accountPackage = pkg;
	}

	/**
	 * The padding is applied only when a container is given. A null container is stored as is.
	 */
	public void setContainer(LinearLayout container) {
		this.container = container;
		if(container != null) {
			container.setPadding(0, dp5, dp5, dp10);
		}
	}

	public void setSharingController(SharingController sharingController) {
		sharing = sharingController;
		// The sharing controller gets parentRowId as it is at this call. A later setRowId
		// does not reach it.
		sharingController.setRowAndTable(activity, parentRowId, tableType);
	}

	/**
	 * A tap on the attach button first notifies onAttachClick and then opens the main add menu.
	 * The touch listener gets the button's resting background and a selector drawable. The label
	 * is styled only when the button exists.
	 */
	public void setupAttachButton() {
		ImageView img = (ImageView) activity.findViewById(R.id.imgBtnAttach);
		View btn = activity.findViewById(R.id.btnAttach);
		if(img != null) {
			img.setImageResource(Settings.isSmallLayout()
					? R.drawable.btn_attach_edit
					: R.drawable.btn_attach_edit_grey);
		}
		int rawBtnStyle = Settings.isSmallLayout()
				? R.drawable.bg_shape_app_alpha5faintborder
				: R.drawable.bg_shape_btn_grey_faintborder2;
		if(btn != null) {
			btn.setBackgroundResource(rawBtnStyle);
			btn.setOnTouchListener(new TouchFeedbackListener(new Callback() {
				@Override
				public void onResult(Object o) {
					if(onAttachClick != null) {
						onAttachClick.onResult(null);
					}
					showAttachMenu();
				}
			}, rawBtnStyle, R.drawable.bg_shape_selector_newlight));
			EditViewHelper.styleTextView(
				(TextView) activity.findViewById(R.id.txtAddAttachment));
		}
	}

	/**
	 * Reached from the time picker after pickerHour and pickerMinute are set. dayTitle is the
	 * parent id (parentRowId on the add-appointment path), and linkAppointmentToParent uses it to
	 * tie the new event to its goal. The new event is pushed for sync before onSaved fires.
	 */
	public void saveAppointmentAt(String title, String dayTitle) {
		String newId;
		if(useCalendarProvider) newId = createTimedAppointment(title, false);
		else newId = createAppointment(title, false);
		linkAppointmentToParent(newId, dayTitle);
		controller.pushAppointmentUpdate(newId);
		controller.triggerCloudSync();
		Callback cb = onSaved;
		if(cb != null) {
			cb.onResult(null);
		}
	}

	public void onItemSaved(String newId) {
	}

	/**
	 * Local-database appointment lasting one hour from the picked date and time. For example, a
	 * 9:00 pick gives a start time of 09:00 and an end time of 10:00, because 60 minutes are added
	 * to both the full timestamp and the bare time. The new row is pushed for cloud sync, and a
	 * reminder is scheduled for its start.
	 */
	public String createAppointment(String baseTitle, boolean isFull) {

		String currentDate = Utils.now(FORMAT, true);
		String startDateTime = Utils.formatDate(nowYear, nowMonth, nowDay,
		  pickerHour, pickerMinute, 0, FORMAT);
		String startTimeStr = Utils.formatDate(nowYear, nowMonth, nowDay,
		  pickerHour, pickerMinute, 0, "HH:mm");
		String endDateTime = Utils.addMinutes(60, startDateTime, FORMAT, false);
		String endTimeStr = Utils.addMinutes(60, startTimeStr, "HH:mm", false);

		String startDate = Utils.toStorageFormat(startDateTime, FORMAT);
		String startTime = Utils.toStorageFormat(startTimeStr, "HH:mm");
		String endDate = Utils.toStorageFormat(endDateTime, FORMAT);
		String endTime = Utils.toStorageFormat(endTimeStr, "HH:mm");

		// The new appointment takes its color values from the calendar name returned here.
		String langSameCase = database.getMostUsedCalendar();

		// For an all-day event only the first ten characters of each stored date are kept, which
		// drops the time part.
		if(isFull) {
			startDate = startDate.substring(0, 10);
			endDate = endDate.substring(0, 10);
		}

		long rowId = database.insertAppointment(baseTitle, "", "Appointment",
		  "", "", startDate, startTime, endTime, endDate, "",
		  "", "x", "", "false", "false", "false", "false", "false", "false",
		  "false", "", "", "", "", currentDate, settings.getNoAlphaValue(langSameCase),
		  settings.getColorHex(langSameCase), null,
		  true, "", "");

		String newId = Long.toString(rowId);
		controller.pushCloudChange(newId, SyncTable.APPOINTMENTS);

		ReminderManager reminderMgr = new ReminderManager(activity, controller, settings, database);
		reminderMgr.scheduleEventReminder(newId, baseTitle, startDate, isFull, AppointmentType.APPOINTMENT);

		return newId;
	}

	/**
	 * Device-calendar variant. Start and end are epoch milliseconds built from the same picked
	 * date and time, and the two calls differ only in their last argument, 0 or 60. An all-day
	 * event instead ends exactly 86,400,000 ms (24 h) after its start and is flagged 1. The
	 * returned id is the calendar event id.
	 */
	public String createTimedAppointment(String baseTitle, boolean isFull) {

		long start = Utils.toMillis(nowYear, nowMonth, nowDay, pickerHour, pickerMinute, 0, 0);
		long end = Utils.toMillis(nowYear, nowMonth, nowDay, pickerHour, pickerMinute, 0, 60);

		int allDayInt;
		if(isFull) {
			end = 86400000L + start;
			allDayInt = 1;
		} else {
			allDayInt = 0;
		}

		String calendarId = settings.getDefaultCalendarId();
		CalendarStore calendarStore = new CalendarStore(activity);
		long eventId = calendarStore.insertEvent(calendarStore.buildEventValues(baseTitle, start, end,
		  calendarId, allDayInt), calendarId);

		String newId = Long.toString(eventId);
		controller.pushCloudChange(newId, SyncTable.APPOINTMENTS);

		ReminderManager reminderMgr = new ReminderManager(activity, controller, settings, database);
		reminderMgr.scheduleReminder(newId, baseTitle, start, AppointmentType.APPOINTMENT);

		return newId;
	}

	/**
	 * An empty entry keeps the dialog open. A non-empty title updates the location row, and for a
	 * calendar-backed location it also overwrites the event's location text. The panel is then
	 * reloaded.
	 */
	private void renameLocation(final LocationItem location, final boolean isProvider) {
		final TextInputDialog dialog = new TextInputDialog(activity, dialogStyle);
		dialog.init(null, null, new Callback() {
			@Override
			public void onResult(Object o) {
				String newTitle = (String) o;
				if(Utils.isNotEmpty(newTitle)) {
					updateLocationTitle(location.rowId, newTitle, isProvider);
					refreshAttachments();
					dialog.dismiss();
				}
			}
		}, null);
		dialog.setInputText(location.title);
		dialog.show();
	}

	/**
	 * The confirm button deletes through deleteContact with the given source flag and reloads the
	 * panel. The other button only closes the dialog.
	 */
	public void confirmRemoveContact(final String title, final long contactId,
	  final boolean fromProvider) {
		final PosNegDialog dialog = new PosNegDialog(activity, ViewUtils.getScreenWidth(activity));
		dialog.init(activity.getString(R.string.RemoveContact) + ":", title, new Callback() {
			@Override
			public void onResult(Object o) {
				deleteContact(contactId, fromProvider);
				refreshAttachments();
				dialog.dismiss();
			}
		}, new Callback() {
			@Override
			public void onResult(Object o) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Confirming removes the drawing's note row first and then its image file, and reloads the
	 * panel. A failed file delete is not reported.
	 */
	public void confirmDeleteDrawing(final String title, final String rowId, final String filePath) {
		final PosNegDialog dialog = new PosNegDialog(activity);
		dialog.init(activity.getString(R.string.DeleteDrawing) + ":", title, new Callback() {
			@Override
			public void onResult(Object o) {
				deleteNote(rowId);
				deleteFileAt(filePath);
				refreshAttachments();
				dialog.dismiss();
			}
		}, new Callback() {
			@Override
			public void onResult(Object o) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * A row is recorded only for a file that exists. The title is the file name and the stored
	 * path is absolute, with type TYPE_FILE.
	 */
	public void createFileAttachmentFromFile(File frx) {
		if(frx != null && frx.exists()) {
			Utils.log("__createFileAttachmentFromFile " + frx.getName());
			Utils.log("createFileAttachmentFromFile " + frx.getPath());
			String path = frx.getAbsolutePath();
			String fileTitle = frx.getName();

			database.insertAttachment(fileTitle, "", path, parentRowId, tableType, TYPE_FILE);
		} else {
			Utils.log("createFileAttachmentFromFile FILE NOT EXISTS ");
		}
	}

	/**
	 * Called from ContentPanel.load on the background thread. Each loader queues its rows through
	 * addView, and these are attached in posting order, so this call order is the top-to-bottom
	 * order of the sections. The report and diary sections also need progress reports switched on
	 * in settings.
	 */
	public void loadAll() {
		loadShareComments();
		if(progressReportsEnabled && settings.isUseProgressReports()) {
			loadProgressReports();
		}

		if(byDayEnabled && settings.isUseProgressReports()) {
			addProgressForDay();
		}

		if(subtasksEnabled) {
			addSubtasksPanel();
		}

		if(goalsEnabled) {
			addGoalsPanel();
		}
		loadLocations();
		loadNoteItems();
		loadContacts();
		loadAttachments();
	}

	/**
	 * Used for photos, audio rows and file rows alike. It removes only the attachment row and
	 * queues its sync change, then reloads.
	 */
	public void confirmDeletePhoto(final String title, final String rowId) {
		final PosNegDialog dialog = new PosNegDialog(activity, ViewUtils.getScreenWidth(activity));
		dialog.init(activity.getString(R.string.DeletePhoto) + ":", title, new Callback() {
			@Override
			public void onResult(Object o) {
				removeAttachment(rowId);
				refreshAttachments();
				dialog.dismiss();
			}
		}, new Callback() {
			@Override
			public void onResult(Object o) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void createFileAttachmentFromUri(Uri data, String fileTitle) {
		Utils.log("createFileAttachmentFromUri");
		if(data == null) {
			Utils.log("createFileAttachmentFromFile URI ISNULL ");
			return;
		}
		String path = data.toString();
		Utils.log("URI PATH " + path);
		database.insertAttachment(fileTitle, "", path, parentRowId, tableType, TYPE_FILE);
	}

	public void confirmDeleteLocation(final LocationItem location, final boolean isProv) {
		final PosNegDialog dialog = new PosNegDialog(activity, dialogStyle);
		dialog.init(activity.getString(R.string.DeleteLocation) + ":", location.title, new Callback() {
			@Override
			public void onResult(Object o) {
				deleteLocation(location.rowId, isProv);
				refreshAttachments();
				dialog.dismiss();
			}
		}, new Callback() {
			@Override
			public void onResult(Object o) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * fromText selects between the two note stores. False deletes a database note by rowId, and
	 * true blanks line linePos of the calendar note text. Titles are cut to 200 characters for the
	 * prompt.
	 */
	private void confirmDeleteNote(String title, final String rowId, final int linePos, final boolean fromText) {
		final PosNegDialog dialog = new PosNegDialog(activity);
		dialog.init(activity.getString(R.string.DeleteNote) + ":", Utils.truncate(title, 200), new Callback() {
			@Override
			public void onResult(Object o) {
				if(!fromText) {
					deleteNote(rowId);
				} else {
					removeNoteItem(linePos);
				}
				refreshAttachments();
				dialog.dismiss();
			}
		}, new Callback() {
			@Override
			public void onResult(Object o) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void openFilePicker() {
		launchFilePicker();
	}

	private void removeAttachment(String attId) {
		database.deleteAttachment(attId);
		controller.pushCloudChange(attId, SyncTable.ASS_ATTACHMENTS);
	}

	/**
	 * Returns false when the file is not deleted or when creating or deleting it throws. The
	 * exception is only printed.
	 */
	private boolean deleteFileAt(String filePath) {
		try {
			File file = new File(filePath);
			return file.delete();
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Provider contacts are removed from the calendar store only when their id is positive.
	 * Database contacts are deleted and pushed for sync.
	 */
	private void deleteContact(Long contactId, boolean isProvider) {
		if(isProvider) {
			if(contactId > 0) {
				new CalendarStore(activity).removeEntry(contactId);
			}
		} else {
			database.deleteContact(contactId);
			controller.pushCloudChange(contactId.toString(), SyncTable.ASS_CONTACTS);
		}
	}

	/**
	 * For calendar-backed items the event's location text is replaced by an empty one, so every
	 * calendar-side location goes at once and locId is not used. Database locations are marked
	 * deleted and pushed for sync.
	 */
	private void deleteLocation(String locId, boolean isProvider) {
		if(isProvider) {
			CalendarStore calStore = new CalendarStore(activity);
			calStore.saveText(Utils.toLong(parentRowId), calStore.encodeText(""));
		} else {
			database.markLocationDeleted(locId);
			controller.pushCloudChange(locId, SyncTable.ASS_LOCATION);
		}
	}

	/**
	 * The id "body" stands for the parent's own body text, which is cleared in the table matching
	 * tableType with no sync push. Any other id is a note row, which is deleted, synced and
	 * reported through notifyTasksChanged.
	 */
	private void deleteNote(String noteId) {
		if(noteId.equals("body")) {
			if(tableType.equals("tasks")) database.updateTaskBody(parentRowId, "");
			else if(tableType.equals("appointments"))
				database.updateAppointmentBody(parentRowId, "");
			else if(tableType.equals("goals")) database.updateGoalBody(parentRowId, "");
			else if(tableType.equals("notes")) database.updateNoteBody("", parentRowId);
		} else {
			database.deleteNote(noteId);
			controller.pushCloudChange(noteId, SyncTable.ASS_NOTES);
			notifyTasksChanged(parentRowId);
		}
	}

	/**
	 * The line is replaced with an empty string, and the whole text is written back to the event.
	 * addNotesFromText skips empty lines, so the row disappears on the next reload.
	 */
	private void removeNoteItem(final int linePos) {
		notesText = Utils.replaceListItem(notesText, linePos, "");
		CalendarStore calStore = new CalendarStore(activity);
		calStore.saveText(Utils.toLong(parentRowId), calStore.encodeNotes(notesText));
	}

	/**
	 * The database row is updated in both cases. A calendar-backed location also has the event's
	 * location text replaced with the new title.
	 */
	private void updateLocationTitle(final String rowId, String title, final boolean isProvider) {
		if(isProvider) {
			CalendarStore calStore = new CalendarStore(activity);
			calStore.saveText(Utils.toLong(parentRowId), calStore.encodeText(title));
		}
		database.updateLocationTitle(rowId, title);
	}

	private void updateLocationCoordinates(String rowId, double latitude, double longitude) {
		database.updateLocationCoordinates(rowId, Double.toString(latitude), Double.toString(longitude));
	}

	private void updateNoteText(String noteId, String text) {
		database.updateNoteTitle(noteId, text);
		controller.pushCloudChange(noteId, SyncTable.ASS_NOTES);
	}

	/**
	 * Calendar-backed items replace line linePos of notesText, or set the whole text when it is
	 * empty, and save it to the event. Database items insert a new note when noteId is empty and
	 * update the existing one otherwise. A null noteId on a database item changes nothing.
	 */
	public void saveNote(String noteId, String title, final int linePos) {
		if(isAccountTable()) {
			if(notesText != null && notesText.length() > 0) {
				notesText = Utils.replaceListItem(notesText, linePos, title);
			} else {
				notesText = title;
			}
			CalendarStore calStore = new CalendarStore(activity);
			calStore.saveText(Utils.toLong(parentRowId), calStore.encodeNotes(notesText));

			if(activity.getIntent().hasExtra("description_FromCalendarProvider")) {
				activity.getIntent().removeExtra("description_FromCalendarProvider");
			}
		} else if(noteId != null) {
			if(noteId.length() == 0) {
				String newId = database.insertNote(title, "", parentRowId, tableType,
				  "", NOTETYPE_TEXT, description, false);
				controller.pushCloudChange(newId, SyncTable.ASS_NOTES);
			} else {
				updateNoteText(noteId, title);
			}

			if(tableType.equals("tasks")) {
				notifyTasksChanged(parentRowId);
			}
		}
	}

	/**
	 * id is the entered subtask title and dayTitle the parent id, with "SUB_" prepended when the
	 * parent is itself a subtask. Only a positive row id from the insert leads to a reload, a sync
	 * push and onItemSaved.
	 */
	private void saveSubtask(String id, final String dayTitle, final boolean isSubtask) {
		String taskPart = dayTitle;
		String subPart = isSubtask ? "SUB_" + taskPart : taskPart;
		long rowId = database.insertSubtask(id, "1", subPart, "", "", "");
		if(rowId > 0) {
			refreshAttachments();
			controller.pushCloudChange(Long.toString(rowId), SyncTable.SUBTASKS);

			onItemSaved(Long.toString(rowId));
		}
	}

	// Asks for a file name, then moves the recording and files it as an audio attachment
	private void saveRecordingFromUri(final Uri uri) {
		final TextInputDialog dialog = new TextInputDialog(activity, dialogStyle);
		dialog.init(activity.getString(R.string.EnterFileName), null, new Callback() {
			@Override
			public void onResult(Object o) {
				// The entered text becomes the file name. Empty input keeps the dialog open. The
				// panel is reloaded even when saveRecording returns null.
				String timeConst = (String) o;
				if(Utils.isNotEmpty(timeConst)) {
					File file = saveRecording(uri, timeConst);
					if(file != null) {
						String fileName = file.getName();
						String path = file.getAbsolutePath();
						Uri friendlyUri;
						// Builds a FileProvider URI where supported and a file URI otherwise.
						// saveFileName stores only the name and path, not this URI.
						if(DeviceUtils.isFileProviderSupported()) {
							friendlyUri = FileProvider.getUriForFile(activity,
							  activity.getApplicationContext().getPackageName() + ".provider", file);
						} else {
							friendlyUri = Uri.fromFile(file);
						}
						saveFileName(friendlyUri, fileName, path);
					}
					refreshAttachments();
					dialog.dismiss();
				}
			}
		}, null);
		dialog.show();
	}

	/**
	 * Moves the camera's temporary file to a unique .jpg in app storage by renaming it. It then
	 * records a photo attachment and adds the image to the gallery and media scanner. It returns
	 * false when no target file is made, the rename fails, or the gallery insert throws
	 * FileNotFoundException. In the last case the attachment row is already written.
	 */
	private boolean saveCapturedPhoto(File tempFile, String title) {
		Utils.log("hhh createCapturedPhoto + filetitle");
		File imageFile = createJpegFile(title);
		String fileName = title;

		if(imageFile != null) {
			boolean success = tempFile.renameTo(imageFile);
			if(success) {
				String path = imageFile.getAbsolutePath();

				database.insertAttachment(fileName, "",
				  path, parentRowId, tableType, TYPE_PHOTO);

				try {
					ContentResolver contentResolver = activity.getContentResolver();
					MediaStore.Images.Media.insertImage(contentResolver,
					  path, path, imageFile.getName());

					MediaScannerConnection.scanFile(activity, new String[]{path},
					  null, null);
				} catch(FileNotFoundException ex) {
					ex.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	private void addAudioAttachment(final ContactFields item) {
		View view = createAudioView(item);
		if(view != null) {
			addView(view);
		}
	}

	private void addFileAttachment(final ContactFields item) {
		View row = createFileView(item);
		if(row != null) {
			addView(row);
		}
	}

	/**
	 * Photos are buffered for the card grid, audio gets its own row, and any other non-null type,
	 * "URI_" types included, becomes a file row. Rows with a null type are counted by
	 * loadAttachments but not shown.
	 */
	private void addAttachmentByType(final ContactFields item) {
		String type = item.type;
		if(type != null) {
			if(type.equals(TYPE_PHOTO)) {
				// Photos are buffered and added later via grid rows
				pendingAttachments.add(item);
			} else if(item.type.equals(TYPE_AUDIO)) {
				addAudioAttachment(item);
			} else {
				if(!item.type.equals(TYPE_FILE)) {
					item.type.startsWith("URI_");
				}
				addFileAttachment(item);
			}
		}
	}

	/**
	 * Tapping plays the recording through playAudio. Deleting uses the same confirmation as
	 * photos, which removes only the attachment row.
	 */
	private View createAudioView(final ContactFields item) {
		View row = inflater.inflate(R.layout.list_item_attachments, null);

		TextView text = (TextView) row.findViewById(R.id.listField1);
		ImageView delete = (ImageView) row.findViewById(R.id.btnDel);
		delete.setImageResource(iconDelete);
		ImageView icon = (ImageView) row.findViewById(R.id.imgIcon);

		int defaultCol = textColor;
		text.setText(item.title);
		text.setTextColor(defaultCol);

		text.setTypeface(ViewUtils.getTypeface(activity));
		icon.setImageResource(iconAudio);
		row.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object o) {
				playAudio(item.path);
			}
		}, 0, selectorBackground));

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeletePhoto(item.title, item.rowId);
			}
		});

		return row;
	}

	private View createFileView(final ContactFields item) {
		Utils.log("GET FILE VIEW PATH: " + item.path);
		View fileView = inflater.inflate(R.layout.list_item_attachments, null);

		TextView label = (TextView) fileView.findViewById(R.id.listField1);
		label.setText(item.title);
		int defaultCol = textColor;

		label.setTextColor(defaultCol);
		label.setTypeface(ViewUtils.getTypeface(activity));

		ImageView delete = (ImageView) fileView.findViewById(R.id.btnDel);
		delete.setImageResource(iconDelete);

		ImageView fileIcon = (ImageView) fileView.findViewById(R.id.imgIcon);
		fileIcon.setImageResource(iconFile);
		fileView.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object o) {
				Utils.log("item path " + item.path);
				String mimeType = MimeUtils.getMimeType(item.path);
				Utils.log("mimeType " + mimeType);
				Uri uri = null;
				if(item.type.startsWith("URI_")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(item.path));
					activity.startActivity(intent);
				} else {
					if(item.path != null && item.path.startsWith("content://")) {
						try {
							uri = Uri.parse(item.path);
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					} else {
						uri = PathResolver.getUriForPath(
						  activity, item.path);
					}
					rememberScrollPosition();
					openUri(uri, mimeType);
				}
			}
		}, 0, selectorBackground));

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeletePhoto(item.title, item.rowId);
			}
		});

		return fileView;
	}

	/**
	 * i is the line index in the split text. Blank lines are skipped but still advance i, so each
	 * row's position matches the line that saveNote and removeNoteItem replace.
	 */
	private void addNotesFromText() {
		if(notesText != null && notesText.length() > 0) {
			List<String> items = Utils.splitLines(notesText);
			int count = items.size();
			for(int i = 0; i < count; i++) {
				String text = items.get(i);
				if(text != null && text.length() > 0) {
					addView(createSegmentView(text, i));
					attachmentCount++;
				}
			}
		}
	}

	/**
	 * Blocked only when location is a monetized feature and the add-location start counter is
	 * above MIN_STARTS + 5. Otherwise the map picker opens.
	 */
	private void addLocation() {
		if(controller.shouldMonetize(FeatureFlag.LOCATION) && settings.getNrTimesAddLocationStarted() > FeatureConst.MIN_STARTS + 5) {
			controller.showMessageOrFreemium(activity, R.string.Feature_Location);
		} else {
			openMapPicker();
		}
	}

	public void openMapPicker() {
		openLocationPicker();
	}

	/**
	 * A database note opens the editor with an empty row id. A calendar note is appended as a new
	 * line, with linePos set to the current line count: a three-line text gets position 3, the
	 * fourth line.
	 */
	private void addNote() {
		if(!isAccountTable()) {
			openNoteEditor("", "", -1);
		} else {
			int linePos = Utils.splitLines(notesText).size();
			openNewNoteForCalendar("", linePos, -1);
		}
	}

	private void openNoteEditor(String title, final String rowId, final int linePos) {
		Intent intent = new Intent(activity, Note_Entry.class);
		intent.putExtra("note_title", title);
		intent.putExtra("note_rowId", rowId);
		intent.putExtra("note_cursor_position", Integer.toString(linePos));

		rememberScrollPosition();
		activity.startActivityForResult(intent, 307);
	}

	/**
	 * Uses the same add-location start counter as addLocation. Drawing opens unless the feature is
	 * monetized and that counter is above MIN_STARTS + 5.
	 */
	private void startDrawing() {
		if(!controller.shouldMonetize(FeatureFlag.DRAWING) || settings.getNrTimesAddLocationStarted() <= FeatureConst.MIN_STARTS + 5) {
			openFingerPaint();
		} else {
			controller.openFreemium();
		}
	}

	private void addTask() {
		openAddTaskDialog(parentRowId);
	}

	private void addAppointment() {
		promptAddAppointment(parentRowId);
	}

	/**
	 * The listener stores the chosen time before calling saveAppointmentAt, which the appointment
	 * creators need because they read pickerHour and pickerMinute.
	 */
	public void showTimePicker(final String title, final String dayTitle) {
		TimeSetListener listener = new TimeSetListener() {
			@Override
			public void onTimeSet(int hour, int minute, boolean is24h) {
				pickerHour = hour;
				pickerMinute = minute;
				saveAppointmentAt(title, dayTitle);
			}
		};
		new TimePickerDialog2(activity, settings, listener, inflater, dialogStyle, density).show(pickerHour, pickerMinute, false, true);
	}

	/**
	 * The picker opens at 9:00. When the chosen date is not upcoming, a short toast warns at the
	 * top of the screen, but the picker stays open and the appointment can still be saved.
	 */
	private void startTimePicker(final String title, final String dayTitle) {

		pickerHour = 9;
		pickerMinute = 0;

		showTimePicker(title, dayTitle);

		if(!Utils.isDateUpcoming(nowYear, nowMonth, nowDay, false)) {
			String s = activity.getString(R.string.DateIsNotInFuture);
			Toast toast = Toast.makeText(activity.getApplicationContext(), s, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
			toast.show();
		}
	}

	/**
	 * The first eight uses are always allowed. From the eighth use on, a new report opens only
	 * when the feature is not monetized.
	 */
	private void addProgressReport() {

		int progCount = settings.getNumberOfTimesProgressReportsUsed();

		if(progCount < 8 || !controller.shouldMonetize(FeatureFlag.PROGRESS_REPORT)) {
			openNewProgressReport();
		} else {
			controller.showMessageOrFreemium(activity, -1);
		}
	}

	/**
	 * The note editor is opened with request code 309, whose result handleActivityResult turns
	 * into a child goal titled with the note text.
	 */
	private void addGoalNote() {
		newNoteFromGoal = true;
		openDrawingEditor("", "", -1);
	}

	/**
	 * A monetized feature shows the freemium message. Without contacts permission the rationale is
	 * shown, and picking continues from its callback.
	 */
	private void addContact() {
		Utils.log("AddContact");

		if(!controller.shouldMonetize(FeatureFlag.CONTACTS)) {

			if(!PermissionHelper.hasContactsPermission(activity)) {
				PermissionHelper.showContactsRationale(activity, new Callback() {
					@Override
					public void onResult(Object o) {
						pickContact();
					}
				}, null);
				return;
			} else {
				pickContact();
			}
		} else {

			controller.showMessageOrFreemium(activity, -1);
		}
	}

	private void addFileFromPicker() {

		if(!controller.shouldMonetize(FeatureFlag.FILES)) {
			openFilePicker();
		} else {
			controller.showMessageIf(activity, false, -1);
		}
	}

	/**
	 * The chosen label, not its index, is passed on, and handlePhotoMenuChoice compares it with
	 * the same string resources.
	 */
	private void addPhoto() {

		final ItemsDialog dialog = new ItemsDialog(activity);

		String title = activity.getString(R.string.AddPhoto);

		final String[] items = {
		  activity.getString(R.string.ChooseAPhoto),
		  activity.getString(R.string.TakeAPhoto)
		};

		Callback callback = new Callback() {
			@Override
			public void onResult(Object o) {
				int selIndx = (Integer) o;
				handlePhotoMenuChoice(items[selIndx].toString());
				dialog.dismiss();
			}
		};

		dialog.create(title, items, callback).show();
	}

	private void handlePhotoMenuChoice(String value) {
		if(value.equals(activity.getString(R.string.ChooseAPhoto))) {
			pickPhotoFromGallery();
		} else if(value.equals(activity.getString(R.string.TakeAPhoto))) {
			takePhotoIfAllowed();
		}
	}

	private void pickPhotoFromGallery() {

		if(!controller.shouldMonetize(FeatureFlag.PHOTO)) {
			openImagePicker();
		} else {

			controller.showMessageIf(activity, false, -1);
		}
	}

	private void takePhotoIfAllowed() {

		if(!controller.shouldMonetize(FeatureFlag.PHOTO)) {
			launchCamera();
		} else {

			controller.showMessageIf(activity, false, -1);
		}
	}

	/**
	 * Like the other loaders here, the loop reads from the cursor's current position without
	 * moving to the first row, so it relies on getComments returning the cursor already on its
	 * first row. Each comment row is shown as "user: comment".
	 */
	private void loadShareComments() {
		Cursor cur = database.getComments(parentRowId, tableType);
		if(cur != null) {
			if(cur.getCount() > 0) {
				while(!cur.isAfterLast()) {
					String comment = cur.getString(cur.getColumnIndex("comment"));
					String user = cur.getString(cur.getColumnIndex("user_name"));
					String rowId = cur.getString(cur.getColumnIndex("_id"));
					Utils.log("loadShareComments " + comment);

					addView(createCommentView(comment, rowId, user));
					attachmentCount++;
					cur.moveToNext();
				}
			}
			cur.close();
		}
	}

	private View createCommentView(final String comment, final String rowId, final String user) {
		View commentView = inflater.inflate(R.layout.list_item_attachments, null);

		TextView text = (TextView) commentView.findViewById(R.id.listField1);
		ImageView icon = (ImageView) commentView.findViewById(R.id.imgIcon);
		icon.setImageResource(iconComment);
		ImageView delete = (ImageView) commentView.findViewById(R.id.btnDel);
		delete.setImageResource(iconDelete);

		commentView.findViewById(R.id.divider).setVisibility(View.GONE);

		String newStr = user + ":   " + comment;
		text.setText(newStr);
		int defaultCol = textColor;

		text.setTextColor(defaultCol);
		text.setTypeface(ViewUtils.getTypeface(activity));

		ViewUtils.styleTextView(text);

		return commentView;
	}

	/**
	 * Text notes become rows at once, in cursor order. Drawings are collected and laid out three
	 * to a row after all text notes. Each note counts toward attachmentCount, including a drawing
	 * whose file is missing.
	 */
	private void addNoteAttachments() {
		List<View> thumbNails = new ArrayList<View>();
		Cursor cur = database.getNotes(parentRowId, tableType);
		if(cur != null) {
			if(cur.getCount() > 0) {
				while(!cur.isAfterLast()) {
					String title = cur.getString(cur.getColumnIndex("title"));
					final String rowId = cur.getString(cur.getColumnIndex("_id"));
					String path = cur.getString(cur.getColumnIndex("path"));

					String notetype = cur.getString(cur.getColumnIndex("notetype"));

					if(notetype != null && notetype.equals(NOTETYPE_DRAWING)) {
						thumbNails.add(createDrawingThumbnail(rowId, path, title));
					} else {
						addView(createNoteView(title, rowId));
					}
					attachmentCount++;
					cur.moveToNext();
				}
			}
			cur.close();
		}

		addViewsInRows(thumbNails);
	}

	/**
	 * Tapping reopens the note in the editor for editing (request 307). Deleting removes the
	 * database note, since fromText is false.
	 */
	private View createNoteView(final String title, final String rowId) {
		View noteView = inflater.inflate(R.layout.list_item_attachments, null);

		TextView text = (TextView) noteView.findViewById(R.id.listField1);
		ImageView icon = (ImageView) noteView.findViewById(R.id.imgIcon);
		icon.setImageResource(iconNote);
		ImageView delete = (ImageView) noteView.findViewById(R.id.btnDel);
		delete.setImageResource(iconDelete);

		noteView.findViewById(R.id.divider).setVisibility(View.GONE);

		text.setText(title);
		int defaultCol = textColor;
		text.setTextColor(defaultCol);
		text.setTypeface(ViewUtils.getTypeface(activity));

		ViewUtils.styleTextView(text);

		noteView.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object o) {
				openNoteEditor(title, rowId, -1);
			}
		}, 0, selectorBackground));

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeleteNote(title, rowId, 0, false);
			}
		});

		return noteView;
	}

	/**
	 * One row per calendar note line. A tap records the line as selectedIndex and opens the editor
	 * with that position, so the result replaces this same line. Deleting blanks the line.
	 */
	private View createSegmentView(final String title, final int linePos) {
		View noteView = inflater.inflate(R.layout.list_item_attachments, null);

		TextView text = (TextView) noteView.findViewById(R.id.listField1);
		ImageView icon = (ImageView) noteView.findViewById(R.id.imgIcon);
		icon.setImageResource(iconNote);
		ImageView delete = (ImageView) noteView.findViewById(R.id.btnDel);
		delete.setImageResource(iconDelete);

		noteView.findViewById(R.id.divider).setVisibility(View.GONE);

		text.setText(title);
		int defaultCol = textColor;
		text.setTextColor(defaultCol);
		text.setTypeface(ViewUtils.getTypeface(activity));

		ViewUtils.styleTextView(text);

		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedIndex = linePos;
				openNewNoteForCalendar(title, selectedIndex, -1);
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeleteNote(title, "", linePos, true);
			}
		});

		return noteView;
	}

	/**
	 * The tile is screen width / 3.5 square: on a 1080 px wide screen that is 308 px, so three
	 * tiles plus their margins fit a row. It returns null when the file is missing, and
	 * addViewsInRows skips null entries.
	 */
	private View createDrawingThumbnail(final String rowId, final String path, final String title) {
		int iconSize = (int) (ViewUtils.getScreenWidth(activity) / 3.5);

		RelativeLayout rl = new RelativeLayout(activity);
		LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
		  iconSize, iconSize);
		rlp.setMargins(dp5, 0, dp5, 0);
		rl.setLayoutParams(rlp);
		rl.setBackgroundColor(Color.WHITE);

		ImageView photo = new ImageView(activity);

		ImageView cancel = new ImageView(activity);
		RelativeLayout.LayoutParams rlpC = new RelativeLayout.LayoutParams(
		  RelativeLayout.LayoutParams.WRAP_CONTENT,
		  RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlpC.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlpC.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlpC.setMargins(0, 0, dp5, dp5);
		cancel.setLayoutParams(rlpC);
		cancel.setImageResource(R.drawable.cross_25_shadow);

		final File file = new File(path);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeleteDrawing(title, rowId, path);
			}
		});
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openImageFile(file);
			}
		});

		rl.addView(photo);
		rl.addView(cancel);

		if(file.exists()) {
			photo.setImageBitmap(Utils.decodeBitmap(file, iconSize, iconSize));
		} else {
			return null;
		}

		return rl;
	}

	/**
	 * The navigate button is hidden for (0, 0), which is also what calendar-backed locations
	 * carry. Tapping renames a calendar location and opens a database location on the map.
	 */
	private View createLocationView(final LocationItem location, final boolean isProvider) {

		View locView = inflater.inflate(R.layout.list_item_location, null);

		TextView title = (TextView) locView.findViewById(R.id.listField1);
		ImageView icon = (ImageView) locView.findViewById(R.id.imgIcon);
		icon.setImageResource(iconLocation);
		ImageView delete = (ImageView) locView.findViewById(R.id.btnDel);
		View edit = locView.findViewById(R.id.btnEdit);
		ImageView nav = (ImageView) locView.findViewById(R.id.btnNavigate);
		if(location.latitude == 0 && location.longitude == 0) {
			nav.setVisibility(View.GONE);
		}

		delete.setImageResource(iconDelete);
		nav.setImageResource(Settings.isSmallLayout() ? R.drawable.navigate : R.drawable.navigate_grey);

		title.setText(location.title);
		int defaultCol = textColor;
		title.setTextColor(defaultCol);
		title.setTypeface(ViewUtils.getTypeface(activity));

		locView.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object o) {
				if(isProvider) {
					renameLocation(location, isProvider);
				} else {
					openMapForLocation(location);
				}
			}
		}, 0, selectorBackground));

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeleteLocation(location, isProvider);
			}
		});
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				renameLocation(location, isProvider);
			}
		});

		nav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToLocation(location);
			}
		});

		return locView;
	}

	/**
	 * Tapping a date scrolls 25 dp further down. Tapping a row opens the add-subtask dialog,
	 * blocked when the subtask limit is monetized and the depth limit is reached. The builder
	 * reports row counts through the listener, which updates attachmentCount and the background.
	 */
	private void addSubtasksPanel() {
		Callback subDate = new Callback() {
			@Override
			public void onResult(Object o) {
				float scrY = currentScrollY();
				scrollTo((int) (scrY + dp25));
			}
		};
		Callback subClick = new Callback() {
			@Override
			public void onResult(Object o) {
				String id = (String) o;
				if(controller.shouldMonetize(FeatureFlag.SUBTASK_LIMIT)) {
					if(EditSubTask.hasItemsAbove(database, EditSubTask._maxSubTaskDepth)) {
						controller.showMessageIf(activity, true, R.string.Feature_SubTasks);
						return;
					}
				}
				openSubtaskDialog(id, true);
			}
		};
		Callback listener = new Callback() {
			@Override
			public void onResult(Object o) {
				int val = (Integer) o;
				attachmentCount += val;
				updateBackground();
			}
		};

		// The layout with id 398 is reused when already in the container, as after onReload clears
		// it. Otherwise a new one is created and queued.
		LinearLayout subLayout = (LinearLayout) container.findViewById(398);
		if(subLayout == null) {
			subLayout = new LinearLayout(activity);
			subLayout.setPadding(dp5, dp5, dp5, dp5);
			subLayout.setOrientation(LinearLayout.VERTICAL);
			subLayout.setId(398);
			subLayout.setLayoutParams(new LinearLayout.LayoutParams(
			  LinearLayout.LayoutParams.MATCH_PARENT,
			  LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(subLayout);
		}

		// In subtask mode the list is built for "SUB_" + parentRowId, the same prefix saveSubtask
		// puts on parents.
		String subId = subtaskMode ? "SUB_" + parentRowId : parentRowId;
		subtaskBuilder = new SubtaskListBuilder(subLayout, subId, database, activity, controller, density,
		  subDate, subClick, true, listener, contentPanel, false);
		subtaskBuilder.setTextColor(textColor);
		subtaskBuilder.buildList();
	}

	/**
	 * Child goals of parentRowId are built into a new layout with id 399, which onReload looks up
	 * by that id. Tapping a goal opens EditGoal with request code 551.
	 */
	private void addGoalsPanel() {
		Callback subClick = new Callback() {
			@Override
			public void onResult(Object o) {
				String id = (String) o;
				openGoalEditor(id);
			}
		};
		Callback listener = new Callback() {
			@Override
			public void onResult(Object o) {
				int val = (Integer) o;
				attachmentCount += val;
				updateBackground();
			}
		};

		LinearLayout goalLayout = new LinearLayout(activity);
		goalLayout.setPadding(dp5, dp5, dp5, dp5);
		goalLayout.setId(399);
		goalLayout.setOrientation(LinearLayout.VERTICAL);
		goalLayout.setLayoutParams(new LinearLayout.LayoutParams(
		  LinearLayout.LayoutParams.MATCH_PARENT,
		  LinearLayout.LayoutParams.WRAP_CONTENT));

		goalBuilder = new GoalRowBuilder(goalLayout, parentRowId,
		  database, activity, controller, density, listener, contentPanel, subClick);

		goalBuilder.setTextColor(textColor);
		goalBuilder.loadRoot();

		addView(goalLayout);
	}

	private void openGoalEditor(String rowId) {
		Intent intent = new Intent(activity, EditGoal.class);
		intent.putExtra("RowId", rowId);
		activity.startActivityForResult(intent, 551);
	}

	// Lays out views three to a row
	private void addViewsInRows(final List<View> views) {
		int viewCount = views.size();
		LinearLayout row = null;
		int placed = 0;
		for(int i = 0; i < viewCount; i++) {
			final View view = views.get(i);
			if(view != null) {
				// Views are placed three to a row in list order: a new row starts with the first,
				// fourth, seventh non-null view and so on. Null entries are skipped.
				if(placed++ % 3 == 0) {
					row = createRowLayout();
					addView(row);
				}
				if(row != null) {
					final LinearLayout finalRow = row;
					// The child is posted after the post that adds its row, so the row is in the
					// container before its children arrive.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finalRow.addView(view);
						}
					});
				}
			}
		}
	}

	private LinearLayout createRowLayout() {
		LinearLayout rowLayout = new LinearLayout(activity);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setGravity(Gravity.LEFT);
		rowLayout.setPadding(0, dp5, 0, dp5);
		return rowLayout;
	}

	/**
	 * Calendar-backed items show their note text lines plus drawing notes stored in the database.
	 * Other items show every database note, text and drawing.
	 */
	private void loadNoteItems() {
		if(isAccountTable()) {
			addNotesFromText();
			loadDrawings();
		} else {
			addNoteAttachments();
		}
	}

	/**
	 * Only drawing notes are read. Each is counted even when its thumbnail is null because the
	 * file is missing.
	 */
	private void loadDrawings() {
		Cursor cur = database.getAssNotes(parentRowId, tableType, NOTETYPE_DRAWING);
		List<View> thumbNails = new ArrayList<View>();
		if(cur != null) {
			if(cur.getCount() > 0) {
				while(!cur.isAfterLast()) {
					String title = cur.getString(cur.getColumnIndex("title"));
					String rowId = cur.getString(cur.getColumnIndex("_id"));
					String path = cur.getString(cur.getColumnIndex("path"));
					View view = createDrawingThumbnail(rowId, path, title);
					thumbNails.add(view);
					attachmentCount++;
					cur.moveToNext();
				}
			}
			cur.close();
		}
		addViewsInRows(thumbNails);
	}

	/**
	 * Database rows are shown first, and their titles are collected so the calendar text does not
	 * repeat them. The return value is true for calendar-backed items and otherwise tells whether
	 * any database row exists. loadAll ignores it.
	 */
	private boolean loadLocations() {
		List<String> locNamesToCmpr = new ArrayList<String>();
		Cursor cur = database.getLocations(parentRowId, tableType);
		boolean anyDb = false;
		if(cur != null) {
			if(cur.getCount() > 0) {
				while(!cur.isAfterLast()) {
					String title = cur.getString(cur.getColumnIndex("title"));
					String rowId = cur.getString(cur.getColumnIndex("_id"));
					String latitude = cur.getString(cur.getColumnIndex("latitude"));
					String longitude = cur.getString(cur.getColumnIndex("longitude"));
					String date = cur.getString(cur.getColumnIndex("date"));
					LocationItem location = new LocationItem(title, rowId, Utils.parseDouble(latitude),
					  Utils.parseDouble(longitude), date);
					addView(createLocationView(location, false));

					locNamesToCmpr.add(title);

					attachmentCount++;
					cur.moveToNext();
					anyDb = true;
				}
			}
			cur.close();
		}
		boolean anyAcct = true;

		if(isAccountTable()) {
			CalendarStore calStore = new CalendarStore(activity);
			String saved = calStore.readLocationText(parentRowId);

			parseLocations(saved, locNamesToCmpr);
		} else {
			anyAcct = anyDb;
		}

		return anyAcct;
	}

	// Shows the part of the calendar location text not already listed from the database
	private void parseLocations(String text, List<String> locNamesToCmpr) {
		if(Utils.isNotEmpty(text)) {
			Utils.log("LOCATION STiNRG " + text);
			// Entries are split on the same "  //  " separator that saveLocation writes. Each
			// entry whose trimmed text matches a database title (per Utils.containsString) is cut
			// out of the text. What remains is shown as one row with id LOCATION_CALENDARPROVIDER
			// and no coordinates.
			String[] items = Utils.split(text, "  //  ");

			for(String e : items) {
				if(e != null) {
					String strip = e.trim();
					if(Utils.containsString(strip, locNamesToCmpr)) {
						text = text.replace(strip, "");
					}
				}
			}
			text = text.trim();
			if(Utils.isNotEmpty(text) && !text.equals("  //  ")) {
				String locId = "LOCATION_CALENDARPROVIDER";
				double latitude = 0;
				double longitude = 0;
				String dateStr = "2010-01-01 00:00:00";
				LocationItem location = new LocationItem(text, locId,
				  latitude, longitude, dateStr);
				addView(createLocationView(location, true));
			}
		}
	}

	/**
	 * pendingAttachments is recreated on each pass, so photos from an earlier load are not shown
	 * twice.
	 */
	private void loadAttachments() {
		List<ContactFields> attList = loadAttachmentList();
		pendingAttachments = new ArrayList<ContactFields>();

		for(ContactFields item : attList) {
			attachmentCount++;
			addAttachmentByType(item);
		}

		addPendingAttachments();
	}

	private List<ContactFields> loadAttachmentList() {
		List<ContactFields> list = new ArrayList<ContactFields>();
		Cursor cur = database.getAttachments(parentRowId, tableType);
		if(cur != null) {
			if(cur.getCount() > 0) {
				while(!cur.isAfterLast()) {
					String title = cur.getString(cur.getColumnIndex("title"));
					String rowId = cur.getString(cur.getColumnIndex("_id"));
					String path = cur.getString(cur.getColumnIndex("path"));
					String date = cur.getString(cur.getColumnIndex("date"));
					String type = cur.getString(cur.getColumnIndex("attachment_type"));

					final ContactFields item = new ContactFields();
					item.title = title;
					item.rowId = rowId;
					item.path = path;
					item.date = date;
					item.type = type;
					list.add(item);
					cur.moveToNext();
				}
			}
			cur.close();
		}
		return list;
	}

	private void addPendingAttachments() {
		int curRow = 0;
		int mod = 3;
		int count = pendingAttachments.size();
		LinearLayout rowLay = null;
		View view = null;

		for(int i = 0; i < count; i++) {
			final ContactFields item = pendingAttachments.get(i);
			view = createImageCard(item);

			if(view != null) {
				if(curRow % mod == 0) {
					rowLay = createRowLayout();
				}
				curRow++;
				if(rowLay != null) {
					// A single photo is left-aligned with extra left padding. Rows in a set of two
					// or more photos are centered.
					if(count == 1) {
						rowLay.setGravity(Gravity.LEFT);
						rowLay.setPadding(dp10, dp5, 0, dp5);
					} else {
						rowLay.setGravity(Gravity.CENTER);
					}
					rowLay.addView(view);
				}
			}
			// A row is added after every third card and, if still open, after the last item.
			// Example: 5 photos give rows after cards 3 and 5, holding three and two cards. curRow
			// counts only cards that were placed.
			if(rowLay != null && (view != null && curRow % mod == 0 || i == count - 1 && curRow % mod != 0)) {
				addView(rowLay);
			}
		}
	}

	/**
	 * Cards are dp100 square while dialogStyle is 0. Otherwise the size is dialogStyle / 3.5,
	 * rounded. A missing file returns null, and the caller skips it without opening a row.
	 */
	private View createImageCard(final ContactFields item) {

		int photoWidth = dp100;
		int photoHeight;
		if(dialogStyle != 0) {
			photoWidth = (int) Math.round(dialogStyle / 3.5);
			photoHeight = (int) Math.round(dialogStyle / 3.5);
		} else {
			photoHeight = photoWidth;
		}

		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);

		RelativeLayout rl = new RelativeLayout(activity);

		LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
		  photoWidth, photoHeight);
		rlp.leftMargin = dp5;
		rl.setLayoutParams(rlp);
		rl.setBackgroundColor(Color.argb(150, 167, 167, 167));

		ImageView photo = new ImageView(activity);
		photo.setId(12);
		ImageView cancel = new ImageView(activity);
		RelativeLayout.LayoutParams rlpC = new RelativeLayout.LayoutParams(
		  RelativeLayout.LayoutParams.WRAP_CONTENT,
		  RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlpC.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlpC.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlpC.setMargins(0, 0, dp5, dp5);
		cancel.setLayoutParams(rlpC);
		cancel.setImageResource(R.drawable.cross_25_shadow);

		int defaultCol = textColor;

		TextView text = new TextView(activity);
		text.setText(item.title);
		text.setTextColor(defaultCol);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		LinearLayout.LayoutParams tlpC = new LinearLayout.LayoutParams(
		  LinearLayout.LayoutParams.MATCH_PARENT,
		  LinearLayout.LayoutParams.WRAP_CONTENT);
		tlpC.topMargin = dp2;
		text.setLayoutParams(tlpC);

		final File file = new File(item.path);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeletePhoto(item.title, item.rowId);
			}
		});

		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openImageFile(file);
			}
		});

		rl.addView(photo);
		rl.addView(cancel);

		ll.addView(rl);
		ll.addView(text);

		if(file.exists()) {
			int previewWidth = photoWidth;
			int previewHeight = photoHeight;
			photo.setImageBitmap(Utils.decodeBitmap(file, previewWidth, previewHeight));
			photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			return null;
		}
		return ll;
	}

	/**
	 * For each report a header view is queued, then a history box filled according to the interval
	 * (recent days, weeks or months, the last four years, or a single progress bar when there is
	 * no interval), then the box and a divider. An unknown interval leaves the box empty. A null
	 * cursor returns false and adds nothing.
	 */
	private boolean loadProgressReports() {

		final Cursor cur = database.getProgressReportsByParent(parentRowId, tableType);
		if(cur == null) {
			return false;
		}

		boolean shouldStartMonday = settings.isStartWeekMonday();

		while(!cur.isAfterLast()) {

			final ProgressReport report = new ProgressReport();

			report.id = cur.getString(cur.getColumnIndex("_id"));
			report.type = cur.getString(cur.getColumnIndex("type"));
			report.body = cur.getString(cur.getColumnIndex("body"));
			report.parent = cur.getString(cur.getColumnIndex("parent"));

			report.actionType = cur.getString(cur.getColumnIndex("action_type"));
			report.actionInterval = cur.getString(cur.getColumnIndex("action_interval"));
			report.actionLimit = cur.getString(cur.getColumnIndex("action_limit"));
			report.startDate = cur.getString(cur.getColumnIndex("start_date"));
			report.computeStartFields();

			Callback subClick = new Callback() {
				@Override
				public void onResult(Object o) {
					openProgressReport(report);
				}
			};
			boolean hasProgressBar = !report.actionInterval.equals(ProgressReport.NO_INTERVAL);

			// This local container is the report's history box, not the panel container field.
			ViewGroup container = ProgressReport.createContainer(activity, hasProgressBar, dp5);

			View progressView = ProgressReport.createReportView(activity, database, inflater, report,
			  false, subClick, refreshCallback, textColor);

			addView(progressView);

			if(report.actionInterval.equals(ProgressReport.INTERVAL_DAY)) {
				ProgressReport.addRecentDaysView(activity, database, controller, report, container, refreshCallback, textColor, true, shouldStartMonday);
			} else if(report.actionInterval.equals(ProgressReport.INTERVAL_WEEK)) {
				ProgressReport.addRecentWeeksView(activity, database, controller, report,
				  container, refreshCallback, textColor, shouldStartMonday);
			} else if(report.actionInterval.equals(ProgressReport.INTERVAL_MONTH)) {
				ProgressReport.addRecentMonthsView(activity, database, controller, report, container, refreshCallback, textColor, shouldStartMonday);
			} else if(report.actionInterval.equals(ProgressReport.INTERVAL_YEAR)) {
				ProgressReport.addLastFourYears(activity, database, controller, report, container,
				  refreshCallback, textColor, shouldStartMonday);
			} else if(report.actionInterval.equals(ProgressReport.NO_INTERVAL)) {
				// No interval
				ProgressReport.addProgressBar(activity, database, controller,
				  report, container, refreshCallback, textColor, dp10);
			}

			addView(container);
			addView(ProgressReport.createDivider(activity, dp5));

			attachmentCount++;
			cur.moveToNext();
		}
		cur.close();
		return true;
	}

	/**
	 * Request code 522. handleActivityResult only reloads the panel for it.
	 */
	private void openProgressReport(ProgressReport report) {
		Intent intent = new Intent(activity, ProgressOverview.class);
		intent.putExtra(ProgressOverview.EXTRA_REPORT_ROWID, report.id);
		activity.startActivityForResult(intent, 522);
	}

	/**
	 * Request code 422. The new report is bound to this item by table type and row id, and
	 * handleActivityResult just reloads on return.
	 */
	private void openNewProgressReport() {
		Intent intent;
		intent = new Intent(activity, CreateProgressReport.class);
		intent.putExtra(CreateProgressReport.PARENT_TABLE_TYPE, tableType);
		intent.putExtra(CreateProgressReport.PARENT_ROWID, parentRowId);
		activity.startActivityForResult(intent, 422);
	}

	/**
	 * The row id is always empty here, and the line position travels as an int extra.
	 * handleNoteResult reads it back so saveNote knows which calendar line to replace.
	 */
	private void openNewNoteForCalendar(final String title, final int linePos, final int noteid) {
		Intent intent = new Intent(activity, Note_Entry.class);
		intent.putExtra("note_title", title);
		intent.putExtra("note_rowId", "");
		intent.putExtra("note_calendar_provider_pos", linePos);
		intent.putExtra("note_cursor_position", Integer.toString(noteid));

		rememberScrollPosition();
		activity.startActivityForResult(intent, 307);
	}

	/**
	 * The first argument is stored as the parent row id and the second as the table type. The
	 * contacts header passes parentRowId and tableType in that order.
	 */
	private void openAssignContacts(final String timeStr, final String parentRow) {
		Intent i = new Intent(activity, Ass_Contacts.class);
		Bundle bundle = new Bundle();
		bundle.putString("parent_rowId", timeStr);
		bundle.putString("TABLE_TYPE", parentRow);
		bundle.putString("origin", "tasklist");
		i.putExtras(bundle);
		activity.startActivityForResult(i, 56);
	}

	/**
	 * A tinted background marks the section as non-empty. With no rows it turns transparent.
	 */
	private void updateBackground() {
		if(attachmentCount > 0) {
			int int1 = Color.argb(40, 220, 220, 220);
			if(!Settings.isSmallLayout()) {
				container.setBackgroundResource(R.color.WhiteYellow2);
			} else {
				container.setBackgroundColor(int1);
			}
		} else {
			container.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Posting lets the scroll run after the queued rows are laid out. Without a scroll view
	 * nothing happens.
	 */
	private void scrollTo(final int y) {
		if(scrollView != null) {
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.smoothScrollTo(0, y);
				}
			});
		}
	}

	/*
	 * Private helpers
	 */

	private void saveFileName(Uri uri, final String fileTitle, final String path) {
		String type = TYPE_AUDIO;
		database.insertAttachment(fileTitle, "", path, parentRowId, tableType, type);
	}

	/**
	 * External app storage is preferred when mounted. The folder is created if needed, and an
	 * empty file is created when none exists, so the returned file exists unless creation threw. A
	 * null base name returns null.
	 */
	private static File createAttachmentFile(Context context, String baseName, String extension) {
		File dir = new File(context.getFilesDir(), FILES_DIR);

		if(DeviceUtils.isExternalStorageMounted()) {
			dir = new File(context.getExternalFilesDir(null), FILES_DIR);
		}

		if(!dir.exists()) {
			dir.mkdirs();
		}
		if(baseName != null) {
			File file = new File(dir, baseName + extension);
			if(!file.exists()) {
				try {
					file.createNewFile();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
			return file;
		}
		return null;
	}

	/**
	 * The extension comes from the URI and is replaced by the MIME prefix when known;
	 * "audio/mpeg", for example, gives ".mp3". The content is copied in 2 KB chunks into a new
	 * "tempfile_" file with 8 random characters in its name. On an exception the file is still
	 * returned, possibly empty or partial. A null URI returns null.
	 */
	public static File copyFileFromUri(Context context, Uri uri, String mimeType) {
		if(uri == null) {
			return null;
		}
		String extension = PathResolver.getExtension(uri.toString());
		Utils.log("copyFileFromUri " + mimeType);
		if(mimeType != null) {
			if(mimeType.startsWith("image/png")) {
				extension = ".png";
			} else if(mimeType.startsWith("image/jpg")) {
				extension = ".jpg";
			} else if(mimeType.startsWith("audio/mpeg")) {
				extension = ".mp3";
			} else if(mimeType.startsWith("audio/mp4")) {
				extension = ".mp4";
			} else if(mimeType.startsWith("audio/x-aiff")) {
				extension = ".aif";
			} else if(mimeType.startsWith("audio/ogg")) {
				extension = ".ogg";
			} else if(mimeType.startsWith("audio/vnd.wav")) {
				extension = ".wav";
			}
		}
		Utils.log("FILE EXTENSION " + extension);
		File file = createAttachmentFile(context, "tempfile_" + Utils.randomString(8), extension);
		Utils.log("copyFileFromUri destFile " + file.getAbsolutePath());
		try(InputStream in = context.getContentResolver().openInputStream(uri);
			FileOutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[2048];
			while(true) {
				int read = in.read(buffer);
				// read returns -1 at end of stream, and a zero-length read is treated the same and
				// ends the copy.
				if(read <= 0) {
					in.close();
					out.flush();
					out.close();
					return file;
				}
				out.write(buffer, 0, read);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * A FileProvider URI is used where supported, because a plain file URI can't be shared with
	 * other apps there. openUri adds the read grant.
	 */
	private void playAudio(String path) {
		File recording = new File(path);

		Uri uri = null;
		if(DeviceUtils.isFileProviderSupported()) {
			uri = FileProvider.getUriForFile(activity,
			  activity.getApplicationContext().getPackageName() + ".provider",
			  recording);
		} else {
			uri = Uri.fromFile(recording);
		}
		rememberScrollPosition();
		openUri(uri, "audio/*");
	}

	/**
	 * Reports are cached in tempReports so that each parent is loaded from the database once.
	 * Items whose report can't be found are skipped. The local parentRowId is the item's report id
	 * and shadows the field.
	 */
	private List<ProgressItem> loadProgressItems(final String dateKey, final String status) {
		List<ProgressItem> list = new ArrayList<>();
		List<ProgressReport> tempReports = new ArrayList<>();
		Cursor cur = database.getProgressItems(dateKey, status);
		if(cur == null) {
			return list;
		}
		while(!cur.isAfterLast()) {

			String parentRowId = cur.getString(cur.getColumnIndex("parent"));
			ProgressReport report = ProgressReport.findById(tempReports, parentRowId);
			if(report == null) {
				report = ProgressReport.loadFromDatabase(database, parentRowId);
			}
			if(report != null) {

				if(!ProgressReport.containsReport(tempReports, report)) {
					tempReports.add(report);
				}
				ProgressItem progressItem = ProgressItem.fromReport(report);

				progressItem.title = cur.getString(cur.getColumnIndex("title"));
				progressItem.id = cur.getString(cur.getColumnIndex("_id"));
				progressItem.type = cur.getString(cur.getColumnIndex("type"));

				progressItem.dateGT = cur.getString(cur.getColumnIndex("dateGT"));
				progressItem.status = cur.getString(cur.getColumnIndex("status"));
				progressItem.success = cur.getString(cur.getColumnIndex("success"));
				progressItem.percent = cur.getString(cur.getColumnIndex("percent"));

				progressItem.actionNumber = cur.getString(cur.getColumnIndex("action_number"));

				Utils.log("loadProgressItemsByDay");
				progressItem.loadDetails(controller, report, false);
				list.add(progressItem);
			}

			cur.moveToNext();
		}
		cur.close();
		return list;
	}

	/**
	 * Nothing is shown without a filter date or for a future date. Every report that is in range
	 * for the month and year and not finished gets one diary row, with that day's progress item
	 * when one exists. The item passed may be null.
	 */
	private void addProgressForDay() {
		if(!Utils.isNotEmpty(filterDate)) {
			return;
		}
		if(Utils.isFutureDate(filterDate, FORMAT, true)) {
			return;
		}

		List<ProgressReport> reportsForDay = DiaryTimelineTask.loadProgressReports(database, true);

		List<ProgressItem> progressToday = loadProgressItems(filterDate, filterTime);

		boolean shouldStartMonday = settings.isStartWeekMonday();

		for(ProgressReport progressReport : reportsForDay) {
			if(progressReport.isOutOfRange(filterSecond, filterFirst)) {

			} else if(progressReport.isFinished()) {

			} else {
				ProgressItem item = ProgressItem.findByReportId(progressToday, progressReport.id);
				View view = DiaryTimelineTask.createItemRow(activity, controller, database, textColor,
				  progressReport, item, true, true, refreshCallback, shouldStartMonday, filterFirst,
				  filterSecond);
				addView(view);
			}
		}
	}

	/**
	 * Opens the map in show mode at the stored coordinates. The row id is remembered so that the
	 * result can update this location.
	 */
	private void openMapForLocation(LocationItem loc) {
		Intent mapIntent = new Intent(activity, Map.class);
		mapIntent.putExtra(Map.EXTRA_LAT, loc.latitude);
		mapIntent.putExtra(Map.EXTRA_LNG, loc.longitude);
		mapIntent.putExtra(Map.EXTRA_TITLE, loc.title);
		mapIntent.putExtra(Map.EXTRA_MODE_SHOW, true);
		pendingLocationRowId = loc.rowId;

		rememberScrollPosition();
		activity.startActivityForResult(mapIntent, REQUEST_DISPLAY_LOCATION);
	}

	/**
	 * Opens a map directions URL with the coordinates as destination through a view intent. Rows
	 * at (0, 0) hide this button.
	 */
	private void navigateToLocation(LocationItem loc) {
		double latitude = loc.latitude;
		double longitude = loc.longitude;
		String uriStr = "http://maps.google.com/maps?daddr=" + String.valueOf(latitude) + ","
		  + String.valueOf(longitude);
		Uri uri = Uri.parse(uriStr);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		rememberScrollPosition();
		activity.startActivity(intent);
	}

	/**
	 * Requires a valid login email. Calendar tables, tasks, notes, categories and goals allow
	 * invites, an account table only for one account package, and appointments, subtasks and
	 * unknown types do not.
	 */
	private boolean canInviteUsers() {
		if(!loginEmailValid) {
			return false;
		}

		if(tableType.equals(EditAppointment.ACCOUNT_TABLE_TYPE)) {
			return accountPackage.equals("com.selnevik.egoTimer.account");
		} else if(tableType.equals(EditAppointment.CALENDAR_TABLE_TYPE)) {
			return true;
		} else if(tableType.equals("appointments")) {
			return false;
		} else if(tableType.equals("subtasks")) {
			return false;
		} else if(tableType.equals("tasks")) {
			return true;
		} else if(tableType.equals("notes")) {
			return true;
		} else if(tableType.equals("categories")) {
			return true;
		} else if(tableType.equals("goals")) {
			return true;
		}
		return false;
	}

	private float currentScrollY() {
		return scrollView != null ? (float) scrollView.getScrollY() : 0;
	}

	/**
	 * Returns false only when neither a maps nor a navigation app is installed. The map result
	 * arrives in handleActivityResult as REQUEST_MAP.
	 */
	private boolean openLocationPicker() {
		boolean canMap = DeviceUtils.isMapsInstalled(activity)
		  || DeviceUtils.isNavigationInstalled(activity);
		if(!canMap) {
			Toast.makeText(activity, "No Maps Service available", Toast.LENGTH_SHORT).show();
			return false;
		}

		// When calendar permission is missing for account tables, it is requested and the picker
		// reopens from the grant callback. The map then starts only from there.
		if(isAccountTable() && !PermissionHelper.hasCalendarPermission(activity)) {
			PermissionHelper.requestPermission(activity,
			  4401, new Callback() {
				@Override
				public void onResult(Object o) {
					openLocationPicker();
				}
			}, new Callback() {
				@Override
				public void onResult(Object o) {
					Utils.log("CHECK PERMISSION CALENDAR FAIL!!!!");
				}
			});
			return true;
		}

		Intent mapIntent = new Intent(activity, Map.class);
		rememberScrollPosition();
		try {
			activity.startActivityForResult(mapIntent, REQUEST_MAP);
		} catch(ActivityNotFoundException ex) {
			Toast.makeText(activity, "ERROR STARTING MAP", Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	/**
	 * APK MIME types go to the package installer with a read grant. Everything else opens with a
	 * view intent that grants read and write access and carries the URI both as data and as
	 * EXTRA_STREAM. A missing viewer shows a toast, and a null URI does nothing.
	 */
	private void openUri(Uri uri, String mimeType) {
		if(uri == null) {
			return;
		}
		Utils.log("openFileByUri " + uri.toString());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(mimeType != null) {
			intent.setType(mimeType);
			if(DeviceUtils.isFileProviderSupported() && MimeUtils.isApkMimeType(mimeType)) {
				Intent apkIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				apkIntent.setData(uri);
				apkIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(apkIntent);
				return;
			}
		}

		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
		  | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setData(uri);
		try {
			activity.startActivity(intent);
		} catch(ActivityNotFoundException ex) {
			Toast.makeText(activity, activity.getString(R.string.NoProgramFound),
			  Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Day, month name, year, then "-" and the time. For 9:07:03 the time part is "-09073": hour
	 * and minute are padded to two digits, and the seconds are appended unpadded.
	 */
	private String defaultPhotoTitle() {

		String day;
		String month;
		String year;
		String hour;
		String minute;
		String second;

		Calendar c = Calendar.getInstance();
		day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		month = controller.getMonthName(c.get(Calendar.MONTH), false);
		year = Integer.toString(c.get(Calendar.YEAR));
		hour = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
		minute = Integer.toString(c.get(Calendar.MINUTE));
		second = Integer.toString(c.get(Calendar.SECOND));
		StringBuffer buf = new StringBuffer();
		buf.setLength(0);
		buf.append(day);
		buf.append(month);
		buf.append(year);
		buf.append("-");

		if(hour.length() == 1) {
			buf.append("0");
		}
		buf.append(hour);

		if(minute.length() == 1) {
			buf.append("0");
		}
		buf.append(minute);

		buf.append(second);
		String defaulTitle = buf.toString();
		return defaulTitle;
	}

	/**
	 * The recording is moved into Recordings in external app storage when mounted, else into the
	 * app files directory, as "<name>.3gp". If the move did not happen, the original file is
	 * returned instead.
	 */
	private File saveRecording(Uri contentUri, String timeConst) {
		String fileName = timeConst + ".3gp";
		String path = PathResolver.getPath(
		  activity, contentUri);
		if(path == null) {
			path = contentUri.getPath();
		}
		File source = new File(path);

		File mediaStorageDir = activity.getFilesDir();
		if(DeviceUtils.isExternalStorageMounted()) {
			String externalRelativePath = activity.getExternalFilesDir(null) + "/isoTimer/Recordings/";
			mediaStorageDir = new File(externalRelativePath);
		}
		if(mediaStorageDir != null) {
			mediaStorageDir.mkdirs();
		}

		File destDir = new File(mediaStorageDir, fileName);

		if(source.exists()) {
			source.renameTo(destDir);
		}

		if(destDir.exists()) {
			return destDir;
		} else {
			return source;
		}
	}

	/**
	 * Tries base(2) up to base(100) until no such .jpg exists. With pic.jpg and pic(2).jpg present
	 * it returns "pic(3)". When all exist, base(100) is returned.
	 */
	private String uniqueFileName(File dir, String base) {
		String candidate = base + "(2)";
		int n = 1;
		while(n < 100) {
			n++;
			candidate = base + "(" + n + ")";
			File check = new File(dir, candidate + ".jpg");
			if(!check.exists()) {
				break;
			}
		}
		return candidate;
	}

	/**
	 * Picks base.jpg in app storage, or a numbered name from uniqueFileName when that file exists.
	 * The file itself is not created here. A null title or storage folder returns null.
	 */
	private File createJpegFile(String fileTitle) {
		Utils.log("hhh createNewJPEGFile");
		File mediaStorageDir = activity.getFilesDir();
		if(DeviceUtils.isExternalStorageMounted()) {
			mediaStorageDir = activity.getExternalFilesDir(null);
		}

		if(mediaStorageDir != null) {
			if(!mediaStorageDir.exists()) {
				mediaStorageDir.mkdirs();
			}
			String uniqueNameBase = fileTitle;

			if(uniqueNameBase != null) {

				File imageFile = new File(mediaStorageDir, uniqueNameBase + ".jpg");

				if(imageFile.exists()) {
					uniqueNameBase = uniqueFileName(mediaStorageDir, uniqueNameBase);
					imageFile = new File(mediaStorageDir, uniqueNameBase + ".jpg");
				}

				return imageFile;
			}
		}
		return null;
	}

	/**
	 * Every row goes through the current ContentPanel, which drops it when that panel was
	 * cancelled.
	 */
	private void addView(View view) {
		contentPanel.queueView(view);
	}

	private boolean isRefreshing() {
		ContentPanel panel = contentPanel;
		return panel != null && panel.isRunning();
	}

	// Clears the container and reloads all attachment rows in the background
	public void refreshAttachments() {
		// While a load is running this does nothing, so a reload requested mid-load is not queued.
		// Otherwise the old panel is cancelled, so late rows from it are dropped, and a fresh pass
		// starts from an empty container and a zero count.
		if(!isRefreshing()) {
			ContentPanel panel = contentPanel;
			if(panel != null) {
				panel.cancel();
			}
			container.removeAllViews();
			attachmentCount = 0;
			contentPanel = new ContentPanel();
			contentPanel.start();
		}
	}

	/**
	 * Only the date is set. The time picker separately defaults the time to 9:00.
	 */
	public void updateDateNow() {
		Calendar c = Calendar.getInstance();
		nowYear = c.get(Calendar.YEAR);
		nowMonth = c.get(Calendar.MONTH);
		nowDay = c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * id is the goal row id, which openAddTaskDialog passes as parentRowId. The task takes the
	 * parent goal's title as its goal name and is pushed for sync.
	 */
	public String addTaskToGoal(String dayTitle, String id) {
		String goalTitle = database.getGoalTitle(parentRowId);
		String now = Utils.now(FORMAT, true);

		long rowId = database.createTask(dayTitle, "", "mygoals", "newTask", 1, goalTitle, id, "x", "", "", "", now, false);
		String newId = Long.toString(rowId);
		controller.pushCloudChange(newId, SyncTable.TASKS);
		Toast.makeText(activity, activity.getString(R.string.TaskAdded) + " " + dayTitle, Toast.LENGTH_SHORT).show();
		return newId;
	}

	/**
	 * The dialog targets the parent item, with the "SUB_" prefix in subtask mode. It is blocked
	 * when subtasks are monetized.
	 */
	private void addSubtaskEntry() {
		if(controller.shouldMonetize(FeatureFlag.SUBTASKS)) {
			controller.showMessageIf(activity, true, R.string.Feature_SubTasks);
		} else {
			openSubtaskDialog(parentRowId, subtaskMode);
		}
	}

	/**
	 * The camera writes to the fixed temporary file. When the result intent carries no data,
	 * handleCaptureResult reads that same file. The result arrives as request code 412.
	 */
	protected void launchCamera() {

		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photoFile = createTempImageFile(activity);
		Uri deliveryUri = null;
		if(DeviceUtils.isFileProviderSupported()) {
			deliveryUri = FileProvider.getUriForFile(activity,
			  activity.getApplicationContext().getPackageName() + ".provider",
			  photoFile);
		} else {
			deliveryUri = Uri.fromFile(photoFile);
		}
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, deliveryUri);
		rememberScrollPosition();
		try {
			this.activity.startActivityForResult(captureIntent, 412);
		} catch(ActivityNotFoundException ex) {
			Toast.makeText(activity, "ERROR STARTING CAMERA", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Without contacts permission a rationale is shown and the list stays empty. When a row has no
	 * stored provider id but has a lookup key, the id is resolved through the contacts provider.
	 */
	private void loadContactList() {

		contacts = new ArrayList<ContactInfo>();
		Cursor cur = database.getContactsByParent(parentRowId, tableType);

		ContentResolver cr = activity.getContentResolver();
		if(cur != null) {
			if(cur.getCount() > 0) {

				if(!PermissionHelper.hasContactsPermission(activity)) {
					PermissionHelper.showContactsRationale(activity, null, null);
					cur.close();
					return;
				}

				while(!cur.isAfterLast()) {
					final ContactInfo item = new ContactInfo();

					item.rowId = cur.getLong(cur.getColumnIndex("_id"));
					item.displayName = cur.getString(cur.getColumnIndex("title"));
					String email = cur.getString(cur.getColumnIndex("email_address"));

					List<String> emails = new ArrayList<String>();
					if(email != null) {
						emails = ContactInfo.splitList(email);
					}
					if(emails.size() > 0) {
						for(String str : emails) {
							item.addEmail(str);
						}
					} else {
						// When splitting yields no addresses, a marker string is removed from the
						// raw value and the rest is used as the single email.
						email = email != null ? email.replace(")}%&$(", "") : "";
						item.addEmail(email);
					}

					item.lookupKey = cur.getString(cur.getColumnIndex("contact_id"));
					item.contactId = cur.getLong(cur.getColumnIndex("contact_cp_id"));
					cur.getString(cur.getColumnIndex("date"));

					Utils.log("rrr COMPILE CONTACTS lookupKey " + item.lookupKey);
					if(item.contactId == 0 && Utils.isNotEmpty(item.lookupKey)) {
						item.contactId = ContactLookup.findContactIdByLookupKey(cr, item.lookupKey);
					}
					Utils.log("rrr COMPILE contact.contactID: " + item.contactId);
					Utils.log("COMPILE CONTACTS contact.rowId " + item.rowId);
					Utils.log("COMPILE CONTACTS contact.contactID " + item.contactId);

					contacts.add(item);
					cur.moveToNext();
				}
			}
			cur.close();
		}
	}

	/**
	 * Only tasks and subtasks have an assigned user. The email is taken from the sharing row when
	 * present and falls back to the stored user name. The user is shown as one accepted
	 * invitation, and the return value reports whether one was found.
	 */
	private boolean loadAssignedUser() {
		invitations = new ArrayList<Invitation>();

		Cursor cur = null;

		if(tableType.equals("tasks") || tableType.equals("subtasks")) {
			cur = database.getTaskAssignedUser(parentRowId);
		}

		if(cur != null) {
			long user_id = -1;
			String user_name = "";

			if(cur.getCount() > 0) {
				user_id = cur.getLong(cur.getColumnIndex("assigned_user_id"));
				user_name = cur.getString(cur.getColumnIndex("assigned_user_name"));
			}
			cur.close();

			if(user_id > 0) {

				Cursor sharings = database.findSharingsByUserId(user_id);
				String user_email = "";
				if(Utils.isNotEmpty(user_name)) {
					user_email = user_name;
				}
				if(sharings != null) {
					if(sharings.getCount() > 0) {
						String email = sharings.getString(sharings.getColumnIndex("shared_user_email"));
						if(Utils.isNotEmpty(email)) {
							user_email = email;
						}
					}
					sharings.close();
				}
				if(Utils.isNotEmpty(user_email)) {
					findContactIdByEmail(user_email);

					Invitation inv = new Invitation(user_name, user_email, user_id, 0L, "", "", Invitation.InviteStatus.Accepted);
					invitations.add(inv);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The task is filed under the category's title. When the category has no title nothing is
	 * created and an empty id is returned.
	 */
	public String addTaskFromCategory(String dayTitle, String parentRowId) {

		String category = "";
		Cursor cur = database.queryCategoryById(parentRowId);
		if(cur != null) {
			if(cur.getCount() > 0) {
				category = cur.getString(cur.getColumnIndex("title"));
			}
			cur.close();
		}
		if(Utils.isNotEmpty(category)) {
			String now = Utils.now(FORMAT, true);

			long rowId = database.createTask(dayTitle, "", "mygoals", "newTask", 1,
			  category, "", "x", "", "", "", now, false);
			final String newId = Long.toString(rowId);
			controller.pushCloudChange(newId, SyncTable.TASKS);
			Toast.makeText(activity, activity.getString(R.string.TaskAdded) + " " + dayTitle, Toast.LENGTH_SHORT).show();

			return newId;
		}
		return "";
	}

	/**
	 * Parsed as (useCalendarProvider && account type) || calendar type, so the calendar table type
	 * counts whatever the flag.
	 */
	private boolean isAccountTable() {
		return useCalendarProvider && tableType.equals(EditAppointment.ACCOUNT_TABLE_TYPE) || tableType.equals(EditAppointment.CALENDAR_TABLE_TYPE);
	}

	private void initTextColor() {
		if(Settings.isSmallLayout()) {
			textColor = Color.WHITE;
		} else {
			textColor = Color.rgb(128, 128, 128);
		}
	}

	/**
	 * A non-empty title goes on to the date picker and then the time picker, with dayTitle carried
	 * through as the parent id. Empty input keeps the dialog open.
	 */
	private void promptAddAppointment(final String dayTitle) {

		final TextInputDialog dialog = new TextInputDialog(activity, dialogStyle);
		String title = activity.getString(R.string.AddAppointment);
		dialog.init(title, null, new Callback() {
			@Override
			public void onResult(Object o) {
				String input = (String) o;
				if(Utils.isNotEmpty(input)) {
					addAppointmentAt(input, dayTitle);
					dialog.dismiss();
				}
			}
		}, null);
	}

	/**
	 * The labels and icon lists are built in step, so each icon lines up with its label. The
	 * choice is matched back by label text.
	 */
	private void showAddAttachmentMenu() {

		final ItemsDialog dialog = new ItemsDialog(activity);
		dialog.setShowIcons(true);

		String title = activity.getString(R.string.Attach);

		List<String> arr = new ArrayList<String>();
		List<Integer> iconIds = new ArrayList<Integer>();

		arr.add(activity.getString(R.string.File));
		iconIds.add(R.drawable.dlg_atta_file);
		arr.add(activity.getString(R.string.Photo));
		iconIds.add(R.drawable.dlg_atta_photo);
		arr.add(activity.getString(R.string.Drawing));
		iconIds.add(R.drawable.dlg_atta_drawing);
		arr.add(activity.getString(R.string.Recording));
		iconIds.add(R.drawable.icon_audio_small);

		int count = arr.size();
		final String[] items = new String[count];
		for(int i = 0; i < count; i++) {
			String item = arr.get(i);
			items[i] = item;
		}

		Callback callback = new Callback() {
			@Override
			public void onResult(Object o) {
				int selIndx = (Integer) o;
				handleAttachMenuChoice(items[selIndx].toString());
				dialog.dismiss();
			}
		};

		dialog.setIcons(iconIds);
		dialog.create(title, items, callback).show();
	}

	private void handleAttachMenuChoice(String value) {
		if(value.equals(activity.getString(R.string.File))) {
			addFileFromPicker();
		} else if(value.equals(activity.getString(R.string.Photo))) {
			addPhoto();
		} else if(value.equals(activity.getString(R.string.Drawing))) {
			startDrawing();
		} else if(value.equals(activity.getString(R.string.Recording))) {
			// The recorder returns the recording's Uri; 415 files it as an audio attachment.
			activity.startActivityForResult(new Intent(activity, AudioRecorderActivity.class), 415);
		}
	}

	/**
	 * Note, Location, Contact and the attachment submenu are always listed. Subtask, Goal, Task,
	 * Appointment and Progress report entries depend on the flags, and the progress entry also on
	 * settings.
	 */
	private void showAttachMenu() {

		final ItemsDialog dialog = new ItemsDialog(activity);
		dialog.setShowIcons(true);

		String title = activity.getString(R.string.Attach);

		List<String> arr = new ArrayList<String>();
		List<Integer> iconIds = new ArrayList<Integer>();

		arr.add(activity.getString(R.string.Note));
		iconIds.add(R.drawable.dlg_atta_note);
		arr.add(activity.getString(R.string.Location));
		iconIds.add(R.drawable.dlg_atta_location);

		if(subtasksEnabled) {
			arr.add(activity.getString(R.string.Subtask));
			iconIds.add(R.drawable.dlg_atta_task);
		}
		if(goalsEnabled) {
			arr.add(activity.getString(R.string.Goal));
			iconIds.add(R.drawable.dlg_atta_goal);
		}
		if(tasksEnabled) {
			arr.add(activity.getString(R.string.Task));
			iconIds.add(R.drawable.dlg_atta_task);
		}
		if(appointmentsEnabled) {
			arr.add(activity.getString(R.string.Appointment));
			iconIds.add(R.drawable.dlg_atta_appointment);
		}
		arr.add(activity.getString(R.string.Contact));
		iconIds.add(R.drawable.dlg_atta_contact);
		arr.add(activity.getString(R.string.AttachmentItem));
		iconIds.add(R.drawable.dlg_atta_file);

		if(progressReportsEnabled) {
			if(settings.isUseProgressReports()) {
				arr.add(activity.getString(R.string.ProgressReport));
				iconIds.add(R.drawable.dlg_atta_progress);
			}
		}

		int count = arr.size();
		final String[] items = new String[count];
		for(int i = 0; i < count; i++) {
			String item = arr.get(i);
			items[i] = item;
		}

		Callback callback = new Callback() {
			@Override
			public void onResult(Object o) {
				int selIndx = (Integer) o;
				handleAddMenuChoice(items[selIndx].toString());
				dialog.dismiss();
			}
		};

		dialog.setIcons(iconIds);
		dialog.create(title, items, callback).show();
	}

	/**
	 * Dispatches by comparing with localized strings. If two labels were equal, the earlier branch
	 * would win.
	 */
	private void handleAddMenuChoice(String value) {
		if(value.equals(activity.getString(R.string.Note))) {
			addNote();
		} else if(value.equals(activity.getString(R.string.Contact))) {
			addContact();
		} else if(value.equals(activity.getString(R.string.AttachmentItem))) {
			showAddAttachmentMenu();
		} else if(value.equals(activity.getString(R.string.Drawing))) {
			startDrawing();
		} else if(value.equals(activity.getString(R.string.Location))) {
			addLocation();
		} else if(value.equals(activity.getString(R.string.Subtask))) {
			addSubtaskEntry();
		} else if(value.equals(activity.getString(R.string.Task))) {
			addTask();
		} else if(value.equals(activity.getString(R.string.Goal))) {
			addGoalNote();
		} else if(value.equals(activity.getString(R.string.Appointment))) {
			addAppointment();
		} else if(value.equals(activity.getString(R.string.ProgressReport))) {
			addProgressReport();
		}
	}

	/**
	 * Same editor as openNoteEditor, but with result code 309, which handleActivityResult turns into a
	 * child goal.
	 */
	private void openDrawingEditor(String title, final String rowId, final int linePos) {
		Intent intent = new Intent(activity, Note_Entry.class);
		intent.putExtra("note_title", title);
		intent.putExtra("note_rowId", rowId);
		intent.putExtra("note_cursor_position", Integer.toString(linePos));

		rememberScrollPosition();
		activity.startActivityForResult(intent, 309);
	}

	/**
	 * Request code 308. The drawing's file URI comes back as the intent data, and saveDrawingFile
	 * stores it.
	 */
	private void openFingerPaint() {
		Intent intent = new Intent(activity, FingerPaint_Activity.class);

		rememberScrollPosition();
		activity.startActivityForResult(intent, 308);
	}

	/**
	 * Only an existing file is stored, as a drawing note titled with the file name and pointing at
	 * its path. It is then added to the gallery.
	 */
	private void saveDrawingFile(Uri signatureUri) {
		if(signatureUri != null) {
			File sourceFile = new File(signatureUri.getPath());

			if(sourceFile.exists()) {
				String path = sourceFile.getAbsolutePath();
				String newTitle = sourceFile.getName();

				database.insertNote(newTitle, "", parentRowId, tableType, path, NOTETYPE_DRAWING, "", false);

				insertImageToGallery(sourceFile);
			}
		}
	}

	private boolean insertImageToGallery(File imageFile) {
		String path = imageFile.getAbsolutePath();

		try {
			ContentResolver contentResolver = activity.getContentResolver();
			MediaStore.Images.Media.insertImage(contentResolver, path, path, imageFile.getName());

			MediaScannerConnection.scanFile(activity, new String[]{path},
			  null, null);
		} catch(FileNotFoundException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	private void openImagePicker() {
		Intent intent;

		intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, 192);
	}

	/**
	 * A FileProvider URI is used where supported. The viewer receives the image MIME type through
	 * openUri.
	 */
	private void openImageFile(File file) {
		if(file == null) return;

		Uri uri = null;

		if(DeviceUtils.isFileProviderSupported()) {
			uri = FileProvider.getUriForFile(activity,
			  activity.getApplicationContext().getPackageName() + ".provider",
			  file);
		} else {
			uri = Uri.fromFile(file);
		}

		String mimeType = "image/*";
		rememberScrollPosition();
		openUri(uri, mimeType);
	}

	public void addAppointmentAt(String dayTitle, String fileTitle) {
		showDatePicker(dayTitle, fileTitle);
	}

	/**
	 * Resets the picked date to today before showing, so the picker opens on today and not on an
	 * earlier pick.
	 */
	public void showDatePicker(final String title, final String dayTitle) {
		DateCallback dateCallback = new DateCallback() {
			@Override
			public void onDateSet(int year, int month, int day, boolean isFull) {
				nowYear = year;
				nowMonth = month;
				nowDay = day;
				startTimePicker(title, dayTitle);
			}

			@Override
			public void onDateCancel() {
			}
		};

		updateDateNow();
		new DatePickerDialog2(activity, settings, controller, dateCallback, inflater, dialogStyle, density).setDate(nowYear, nowMonth, nowDay, false, false);
	}

	/**
	 * The resolved path is stored as a photo attachment, titled with its last segment:
	 * "/dir/pic.jpg" gives "pic.jpg". A path ending in "/" keeps the full path as title. A null
	 * URI returns false.
	 */
	public boolean attachFileFromUri(Uri uri) {
		if(uri != null) {
			String path = PathResolver.getRealPath(activity,
			  uri);
			if(path == null) {
				path = uri.getPath();
			}

			File tempFile = new File(path);
			String fileTitle = path;
			int pos = path.lastIndexOf("/") + 1;
			if(pos != -1 && pos < path.length()) {
				fileTitle = path.substring(pos);
			}

			database.insertAttachment(fileTitle, "", path, parentRowId, tableType, TYPE_PHOTO);

			if(DeviceUtils.isFileProviderSupported()) {
				FileProvider.getUriForFile(activity,
				  activity.getApplicationContext().getPackageName() + ".provider",
				  tempFile);
			} else {
				Uri.fromFile(tempFile);
			}

			return true;
		}
		return false;
	}

	/**
	 * The folder is named after the package, inside external app storage when mounted and internal
	 * storage otherwise. The name is always "image.tmp", so each capture overwrites the previous
	 * one.
	 */
	private File createTempImageFile(Context context) {
		File parentDir = activity.getFilesDir();
		if(DeviceUtils.isExternalStorageMounted()) {
			parentDir = new File(activity.getExternalFilesDir(null), context.getPackageName());
		} else {
			parentDir = new File(activity.getFilesDir(), context.getPackageName());
		}
		if(!parentDir.exists()) {
			parentDir.mkdir();
		}
		return new File(parentDir, "image.tmp");
	}

	/**
	 * Request code 192, shared with the image picker. handleActivityResult reads the display name
	 * and records the URI as a file attachment.
	 */
	private void launchFilePicker() {
		Intent intent;

		intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");
		activity.startActivityForResult(intent, 192);
	}

	/**
	 * Request code 342. The result goes through ContactInfo.loadContactInfo, and only the first
	 * picked contact is saved.
	 */
	public void pickContact() {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		rememberScrollPosition();
		activity.startActivityForResult(contactPickerIntent, 342);
	}

	public void notifyTasksChanged(String rowId) {

	}

	/**
	 * Members or the assigned user come first. The plain-contacts header appears only when there
	 * are no such rows and more than one contact. Only uninvited contacts get a row, since invited
	 * ones already appear as members. Calendar-backed items then list the event's attendees.
	 */
	private void loadContacts() {

		loadContactList();

		if(!loadSharings() && contacts.size() > 1) {
			addContactsHeader(false);
		}

		for(ContactInfo contact : contacts) {

			String email_address = contact.getFirstEmail();
			Invitation.InviteStatus shareStatus = getInviteStatus(email_address);
			if(shareStatus == Invitation.InviteStatus.Uninvited) {
				addContactRow(contact.displayName, email_address, contact.rowId,
				  contact.contactId, contact.lookupKey, false, shareStatus);
			}
		}

		boolean isAccountTable = isAccountTable();
		if(isAccountTable) {
			CalendarStore calStore = new CalendarStore(activity);

			List<ContactEntry> calContacts = calStore.loadContacts(Utils.toLong(parentRowId));
			for(ContactEntry ce : calContacts) {
				final Invitation.InviteStatus shareStatus = getInviteStatus(ce.email);
				addContactRow(ce.name, ce.email, ce.rowId, 0L, "", true, shareStatus);
			}
		}
	}

	/**
	 * Matches by exact email. A null invitation list or an empty email means Uninvited.
	 */
	private Invitation.InviteStatus getInviteStatus(String email) {
		if(invitations == null) {
			return Invitation.InviteStatus.Uninvited;
		}
		if(!Utils.isNotEmpty(email)) {
			return Invitation.InviteStatus.Uninvited;
		}
		for(Invitation invite : invitations) {
			String sub = invite.email;
			if(sub != null && sub.equals(email)) {
				return invite.status;
			}
		}
		return Invitation.InviteStatus.Uninvited;
	}

	private boolean loadSharings() {
		boolean ret = false;
		if(!tableType.equals("tasks") && !tableType.equals("subtasks")) {
			ret = loadInvitedUsers();
		} else {
			ret = loadAssignedUser();
		}

		return ret;
	}

	/**
	 * The header appears only when there are members, and the user's own login email is skipped.
	 * Each member row is matched to a saved contact by email, with 0 for the ids when none
	 * matches.
	 */
	private boolean loadInvitedUsers() {
		Utils.log("LOAD SHARINGS TABLE_TYPE " + tableType);
		String loginEmail = settings.getLoginEmail();
		long cloudUserId = settings.getCloudUserId();
		invitations = InviteUser.loadMembers(database, parentRowId, tableType, activity.getString(R.string.UserMe),
		  cloudUserId, loginEmail);
		int inviteCount = invitations.size();

		boolean ret = true;

		if(inviteCount > 0) {
			addContactsHeader(true);
		} else {
			ret = false;
		}

		for(Invitation invitation : invitations) {

			if(invitation.email != null && Utils.isNotEmpty(loginEmail) && invitation.email.equals(loginEmail)) {
				continue;
			}
			long contactID = findContactIdByEmail(invitation.email);
			Long rowID = findContactRowId(invitation.email);
			Utils.log("GET CONTACT ID FROM LIST " + contactID);

			String email = invitation.email;
			addContactRow(email, email, rowID, contactID, "", false, invitation.status);
		}

		return ret;
	}

	/**
	 * Despite its parameter name, this compares each contact's first email and returns its row id,
	 * or 0 when none matches.
	 */
	private Long findContactRowId(String lookupKey) {
		Long ret = 0L;
		if(contacts == null)
			return ret;

		for(ContactInfo con : contacts) {
			Utils.log("FOR CONTACT " + con.rowId);
			if(con.getFirstEmail().equals(lookupKey)) {
				return con.rowId;
			}
		}
		return ret;
	}

	private Long findContactIdByEmail(String email) {
		Long ret = 0L;
		if(contacts == null)
			return ret;

		for(ContactInfo con : contacts) {
			Utils.log("FOR CONTACT " + con.getFirstEmail());
			if(con.getFirstEmail().equals(email)) {
				return con.contactId;
			}
		}
		return ret;
	}

	/**
	 * A members header opens the sharing controller's user picker. A contacts header opens the
	 * contact assignment screen.
	 */
	private void addContactsHeader(boolean isShareHeader) {
		View header = inflater.inflate(R.layout.contacts_header, null);
		ImageView add = (ImageView) header.findViewById(R.id.imgEditContacts);
		add.setImageResource(Settings.getAddContactsIcon());

		TextView text = (TextView) header.findViewById(R.id.txtHeader);
		text.setTextColor(textColor);

		TouchFeedbackListener touchListener = null;
		if(isShareHeader) {
			text.setText(activity.getString(R.string.Members));
			add.setImageResource(Settings.getEditContactsIcon());
			touchListener = new TouchFeedbackListener(new Callback() {
				@Override
				public void onResult(Object o) {
					// sharing must have been attached through setSharingController before the members
					// header is tapped.
					sharing.pickUserToInvite();
				}
			}, 0, selectorBackground);
		} else {
			touchListener = new TouchFeedbackListener(new Callback() {
				@Override
				public void onResult(Object o) {
					openAssignContacts(parentRowId, tableType);
				}
			}, 0, selectorBackground);
		}
		header.setOnTouchListener(touchListener);

		addView(header);
	}

	/**
	 * The invite button shows only with a sharing controller, an email and canInviteUsers. Its
	 * text reflects the status, and only an uninvited contact gets a tap action. The delete button
	 * is hidden and inactive for pending or accepted members, so only uninvited contacts can be
	 * removed.
	 */
	private void addContactRow(final String title, final String email, final Long rowId,
	  final Long contactId, final String lookupKey, final boolean isContactsProvider, final Invitation.InviteStatus shareStatus) {

		View thisView = inflater.inflate(R.layout.list_item_contacts, null);
		ImageView imgView = (ImageView) thisView.findViewById(R.id.imgIcon);
		imgView.setImageResource(iconContact);
		TextView text = (TextView) thisView.findViewById(R.id.listField1);
		text.setText(title);
		text.setTextColor(textColor);
		text.setTypeface(ViewUtils.getTypeface(activity));

		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, tablet ? 16 : 12);

		TouchFeedbackListener touchListener = new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object o) {
				Utils.log("ON TOUCH shareStatus " + shareStatus.toString());
				Utils.log("ON TOUCH contactID " + String.valueOf(contactId));
				Utils.log("ON TOUCH rowId " + String.valueOf(rowId));
				Ass_Contacts.openContactOrCreate(activity, activity.getContentResolver(), contactId,
				  lookupKey,
				  isContactsProvider, rowId);
			}
		}, 0, selectorBackground);
		text.setOnTouchListener(touchListener);

		TextView inviteButton = (TextView) thisView.findViewById(R.id.btnInviteUser);
		EditViewHelper.styleTextView(inviteButton);

		Utils.log("add contact row email " + email);
		if(sharing != null && Utils.isNotEmpty(email) && canInviteUsers()) {
			inviteButton.setVisibility(View.VISIBLE);

			if(shareStatus == Invitation.InviteStatus.Uninvited) {
				String name = (tableType.equals("tasks") || tableType.equals("subtasks"))
				  ? activity.getString(R.string.Assign) : activity.getString(R.string.Invite);
				inviteButton.setText(name);
			} else if(shareStatus == Invitation.InviteStatus.Pending) {
				String name = activity.getString(R.string.InvitePending);
				inviteButton.setText(name);
			} else if(shareStatus == Invitation.InviteStatus.Accepted) {
				String name = activity.getString(R.string.InviteAccepted);
				inviteButton.setText(name);
			}

			inviteButton.setTypeface(ViewUtils.getBoldTypeface(activity));
			int defaultDrawableID = Settings.getButtonBackground();

			inviteButton.setBackgroundResource(defaultDrawableID);

			if(shareStatus == Invitation.InviteStatus.Uninvited) {
				inviteButton
				  .setOnTouchListener(new TouchFeedbackListener(
					new Callback() {
						@Override
						public void onResult(Object o) {
							sharing.setSharedUser(0, email, title, false);
							sharing.openInviteUserScreen();
						}
					}, defaultDrawableID, R.drawable.bg_shape_selector_yellow));
			}

		} else {
			inviteButton.setVisibility(View.GONE);
		}

		ImageView imgViewDelete = (ImageView) thisView.findViewById(R.id.btnDel);
		imgViewDelete.setImageResource(iconDelete);
		if(shareStatus != Invitation.InviteStatus.Uninvited) {
			imgViewDelete.setVisibility(View.INVISIBLE);
		}

		imgViewDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shareStatus == Invitation.InviteStatus.Uninvited) {
					confirmRemoveContact(title, rowId, isContactsProvider);
				}
			}
		});

		addView(thisView);
	}

	private void loadIconResources() {

		if(Settings.isSmallLayout()) {
			iconNote = R.drawable.icon_note_small;
			iconComment = R.drawable.icon_comment_small;
			iconLocation = R.drawable.icon_location_small;
			iconAudio = R.drawable.icon_audio_small;
			iconContact = R.drawable.icon_contact_small;
			iconFile = R.drawable.icon_file_small;
			iconDelete = R.drawable.cross_25;
		} else {
			iconNote = R.drawable.icon_note_small_grey;
			iconComment = R.drawable.icon_comment_small_grey;
			iconLocation = R.drawable.icon_location_small_grey;
			iconAudio = R.drawable.icon_audio_small_grey;
			iconContact = R.drawable.icon_contact_small_grey;
			iconFile = R.drawable.icon_file_small_grey;
			iconDelete = R.drawable.cross_25_grey;
		}
	}

	/**
	 * Dispatch by request code. Most handled codes end in a full reload. The camera (412) and
	 * recordings (415, 416) return early, because their naming dialogs reload later. Codes 56,
	 * 551, 591, 422 and 522 only reload. Any unknown code returns at the request-192 check without
	 * reloading. A missing intent or a failed result also returns before the reload.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 307) {

			if(data == null || !data.hasExtra("note_title") || !data.hasExtra("note_rowId")) {
				return;
			}
			handleNoteResult(requestCode, resultCode, data);
		} else if(requestCode != 56) {
			if(requestCode == 309) {
				if(data == null || !data.hasExtra("note_title") || !data.hasExtra("note_rowId")) {
					return;
				}
				createGoal(data.getStringExtra("note_title"), parentRowId);
			} else if(requestCode == 308) {
				if(resultCode != Activity.RESULT_OK || data == null) return;
				saveDrawingFile(data.getData());
			} else if(requestCode == REQUEST_MAP) {
				if(resultCode != Activity.RESULT_OK || data == null) return;

				double latitude = data.getDoubleExtra(Map.EXTRA_LAT, 0);
				double longitude = data.getDoubleExtra(Map.EXTRA_LNG, 0);
				String title = data.getStringExtra(Map.EXTRA_TITLE);
				saveLocation(latitude, longitude, title);

			} else if(requestCode == REQUEST_DISPLAY_LOCATION) {

				Log.e("atta", "REQUEST_DISPLAY_LOCATION " + resultCode);
				if(resultCode != Activity.RESULT_OK || data == null) return;

				double latitude = data.getDoubleExtra(Map.EXTRA_LAT, 0);
				double longitude = data.getDoubleExtra(Map.EXTRA_LNG, 0);
				updateLocationCoordinates(pendingLocationRowId, latitude, longitude);

				String title = data.getStringExtra(Map.EXTRA_TITLE);
				Log.e("atta", "REQUEST_DISPLAY_LOCATION  title " + title);

				Log.e("atta", "REQUEST_DISPLAY_LOCATION  lat " + latitude);
				Log.e("atta", "REQUEST_DISPLAY_LOCATION  lng " + longitude);

				updateLocationTitle(pendingLocationRowId, title, false);

			} else if(requestCode == 342) {
				if(resultCode != Activity.RESULT_OK)
					return;
				if(data == null) {
					Toast.makeText(activity, "Error accessing contacts", Toast.LENGTH_SHORT).show();
					return;
				}
				List<ContactInfo> contactList = ContactInfo.loadContactInfo(data, activity.getContentResolver());
				saveContact(contactList);
			} else if(requestCode == 413) {
				if(resultCode != Activity.RESULT_OK || data == null) return;
				attachFileFromUri(data.getData());
			} else if(requestCode == 412) {

				if(resultCode == Activity.RESULT_OK) {
					handleCaptureResult(data);
				}
				return;
			} else if(requestCode != 414) {
				if(requestCode == 416) {
					if(resultCode != Activity.RESULT_OK || data == null) return;
					saveRecordingFromUri(data.getData());
					return;
				}
				if(requestCode == 415) {
					if(resultCode != Activity.RESULT_OK || data == null) return;
					saveRecordingFromUri(data.getData());
					return;
				}
				if(requestCode == 434) {
					if(resultCode != Activity.RESULT_OK || data == null) return;
					String fileTitle = "";
					if(data.hasExtra("fileTitle")) {
						fileTitle = data.getStringExtra("fileTitle");
					}
					String absolutePath = data.hasExtra("fileTitle") ? data.getStringExtra("absolutePath") : "";
					new File(absolutePath);
				} else if(requestCode == 417) {
					if(resultCode != Activity.RESULT_OK || data == null) return;
					String absolutePath = data.hasExtra("fileTitle") ? data.getStringExtra("absolutePath") : "";
					createFileAttachmentFromFile(new File(absolutePath));
				} else if(requestCode != 591 && requestCode != 551 && requestCode != 422 && requestCode != 522) {
					if(requestCode != 192 || resultCode != Activity.RESULT_OK || data == null)
						return;
					// Used as the title when the content resolver gives no display name.
					String displayName = "data1";
					Uri uri = data.getData();
					if(uri.toString().startsWith("content://")) {
						Cursor cursor = null;
						try {
							cursor = activity.getContentResolver().query(uri, null, null, null, null);
							if(cursor != null && cursor.moveToFirst()) {
								displayName = cursor
								  .getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
							}
						} finally {
							if(cursor != null) {
								cursor.close();
							}
						}
					}
					createFileAttachmentFromUri(data.getData(), displayName);
				}
			} else {
				if(resultCode != Activity.RESULT_OK || data == null) return;
				handleFileUri(data.getData());
			}
		}
		refreshAttachments();
	}

	/**
	 * The child goal sits one level below its parent, so a parent of rank 2 gives level 3. It
	 * inherits the parent's category. goalId must be a numeric row id for both parses.
	 */
	private void createGoal(String title, String goalId) {
		String category = database.getGoalCategory(goalId);
		int level = Integer.parseInt(database.getGoalRank(goalId)) + 1;
		int parentGoalId = Integer.parseInt(goalId);
		long rowId = database.insertGoal(title, "", "myGoals", category, 0, level, parentGoalId);
		controller.pushCloudChange(Long.toString(rowId), SyncTable.GOALS);
	}

	/**
	 * The database row is always written. A calendar-backed item also appends the title to the
	 * event's location text with the "  //  " separator, which parseLocations splits again.
	 */
	private void saveLocation(double latitude, double longitude, String title) {
		database.insertLocation(title, "", parentRowId, tableType, Double.toString(latitude), Double.toString(longitude));
		if(isAccountTable()) {
			CalendarStore calStore = new CalendarStore(activity);
			String current = calStore.getEventLocation(parentRowId);
			String text = Utils.isNotEmpty(current) ? current + "  //  " + title : title;
			calStore.saveText(Utils.toLong(parentRowId), calStore.encodeText(text));
		}
	}

	/**
	 * Calendar-provider events are registered locally and linked to their goal through a separate
	 * parent row. Local appointments get the goal id set directly.
	 */
	private void linkAppointmentToParent(String appointmentId, String parentId) {
		if(useCalendarProvider) {
			database.insertCalendarProviderEntry(appointmentId);
			database.insertGoalParent(appointmentId, parentId);
		} else {
			database.updateAppointmentGoal(appointmentId, parentId);
		}
	}

	/**
	 * Only the first picked contact is stored, with its first email and first phone, or empty
	 * strings when it has none. An empty list stores nothing.
	 */
	private void saveContact(List<ContactInfo> contacts) {
		if(contacts.size() > 0) {
			ContactInfo info = contacts.get(0);
			String email = "";
			if(info.emails != null && info.emails.size() > 0) {
				email = info.emails.get(0);
			}
			String phonenr = "";
			if(info.phones != null && info.phones.size() > 0) {
				phonenr = info.phones.get(0);
			}

			String parentRow = parentRowId;

			database.insertContact(info.displayName, info.lookupKey, info.contactId, email, phonenr,
			  parentRow, tableType, description);
		}
	}

	/**
	 * The dialog shows the parent's title as context, looked up in subtasks (after stripping
	 * "SUB_") or in tasks.
	 */
	private void openSubtaskDialog(final String dayTitle, final boolean isSubtask) {

		final TextInputDialog dialog = new TextInputDialog(activity, dialogStyle);
		String title = activity.getString(R.string.AddSubTask);

		String titleToCmpr = "";
		if(isSubtask) {
			String id = EditSubTask.stripSubPrefix(dayTitle);
			titleToCmpr = database.getSubtaskTitle(id);
		} else {
			titleToCmpr = database.getTaskTitle(dayTitle);
		}

		dialog.init(title, titleToCmpr, new Callback() {
			@Override
			public void onResult(Object o) {
				String input = (String) o;
				if(Utils.isNotEmpty(input)) {
					saveSubtask(input, dayTitle, isSubtask);
					dialog.dismiss();
				}
			}
		}, null);
		dialog.show();
	}

	/**
	 * Only goal and category parents create a task. onSaved is still called for other table types
	 * once a title is entered.
	 */
	private void openAddTaskDialog(final String dayTitle) {

		final TextInputDialog dialog = new TextInputDialog(activity, dialogStyle);
		String title = activity.getString(R.string.AddTask);

		dialog.init(title, null, new Callback() {
			@Override
			public void onResult(Object o) {
				String input = (String) o;
				if(Utils.isNotEmpty(input)) {
					if(tableType.equals("goals")) {
						addTaskToGoal(input, dayTitle);
					} else if(tableType.equals("categories")) {
						addTaskFromCategory(input, dayTitle);
					}
					Callback cb = onSaved;
					if(cb != null) {
						cb.onResult(null);
					}
					dialog.dismiss();
				}
			}
		}, null);
		dialog.show();
	}

	/**
	 * Only result code 56 with a title saves. linePos is -1 unless the editor returned a calendar
	 * line position.
	 */
	private void handleNoteResult(int requestCode, int resultCode, Intent data) {
		String title = data.getStringExtra("note_title");
		final String rowId = data.getStringExtra("note_rowId");
		int linePos = data.hasExtra("note_calendar_provider_pos") ? data.getIntExtra(
		  "note_calendar_provider_pos", 0) : -1;

		if(resultCode == 56 && title != null) {
			saveNote(rowId, title, linePos);
		}
	}

	/**
	 * The file name is the last path segment, empty when the path ends in "/". The file is
	 * recorded through saveFileName, that is, as an audio attachment.
	 */
	private void handleFileUri(Uri uri) {
		String path = PathResolver.getPath(activity, uri);

		if(path == null) {
			path = uri.getPath();
		}

		String fileName = "";

		int pos = path.lastIndexOf("/") + 1;
		if(pos != -1 && pos < path.length()) {
			fileName = path.substring(pos);
		}

		saveFileName(uri, fileName, path);
	}

	/**
	 * Uses the file behind the returned URI when the intent carries data. Otherwise it uses the
	 * fixed temp file the camera wrote to. If the preview can't be decoded, no dialog appears.
	 */
	private void handleCaptureResult(Intent data) {
		Utils.log("hhh resolveUri_captureImage" + data);
		File photo = null;
		if(data != null && data.getData() != null) {
			Utils.log("hhh DATA is not NULL");
			Uri captureUri = data.getData();

			String path = PathResolver.getPath(activity, captureUri);
			if(path != null) {
				photo = new File(path);
			}
		} else {
			Utils.log("hhh getTempImageFile");
			photo = createTempImageFile(activity);
		}

		if(photo != null) {

			int maxWidth = ViewUtils.scaleDp(density, maxPhotoWidth);
			int maxHeight = ViewUtils.scaleDp(density, maxPhotoHeight);
			Bitmap previewBitmap = Utils.decodeBitmap(photo, maxWidth, maxHeight);
			if(previewBitmap != null) {
				showPhotoTitleDialog(photo, previewBitmap);
			}
		} else {
			Toast.makeText(activity, activity.getString(R.string.ErrorRetrievingFile), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * OK and the Enter key both save under the typed name and reload. Cancel recycles the preview
	 * bitmap and leaves the temporary file unsaved.
	 */
	private void showPhotoTitleDialog(final File photo, final Bitmap previewBitmap) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
		  Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(R.layout.dialog_photo_title, null);
		dialogView.setBackgroundResource(Settings.getDialogBackgroundRes());

		final TextView text = (TextView) dialogView.findViewById(R.id.txtText);
		final EditText input = (EditText) dialogView.findViewById(R.id.editextEnterCategory);
		input.setText(defaultPhotoTitle());
		input.selectAll();

		ImageView imgPhoto = (ImageView) dialogView.findViewById(R.id.imgPhoto);

		text.setTypeface(ViewUtils.getTypeface(activity));
		text.setBackgroundResource(Settings.getDialogHeaderRes());

		if(Settings.isLightTheme()) {

			text.setTextColor(textColor);
		}

		int photoVisibility = View.GONE;
		if(previewBitmap != null) {
			imgPhoto.setImageBitmap(previewBitmap);
			photoVisibility = View.VISIBLE;
		}
		imgPhoto.setVisibility(photoVisibility);

		// Minimum width is four fifths of the screen: 1080 px gives 1080 / 5 * 4 = 864 px,
		// dividing first in integer math.
		dialogView.setMinimumWidth(ViewUtils.getScreenWidth(activity) / 5 * 4);

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Callback okListener = new Callback() {
			@Override
			public void onResult(Object o) {
				String fileName = input.getText().toString();
				saveCapturedPhoto(photo, fileName);

				refreshAttachments();
				KeyboardUtil.hideKeyboard(activity, input);
				dialog.cancel();
			}
		};

		Callback cancelListener = new Callback() {
			@Override
			public void onResult(Object o) {
				try {
					if(previewBitmap != null && !previewBitmap.isRecycled()) {
						previewBitmap.recycle();
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				KeyboardUtil.hideKeyboard(activity, input);
				dialog.cancel();

			}
		};
		new ConfirmDialog(activity, dialogView, okListener, cancelListener);

		dialog.setContentView(dialogView);
		dialog.show();

		ViewUtils.resizeDialog(activity, dialog, DeviceUtils.isTabletSize(
		  activity), ViewUtils.scaleDp(density, 600));
		KeyboardUtil.showKeyboard(activity, input);
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					String fileName = input.getText().toString();
					saveCapturedPhoto(photo, fileName);
					KeyboardUtil.hideKeyboard(activity, input);
					refreshAttachments();
					dialog.cancel();
					return true;
				}
				return false;
			}
		});
	}

	// Loads the attachment rows off the UI thread and hands finished views to it
	private class ContentPanel implements ListListener {
		/**
		 * running is set by start and cleared when load finishes or cancel is called.
		 * refreshAttachments reads it to skip overlapping reloads. cancelled stops queueView from
		 * posting further rows.
		 */
		boolean running = false;
		boolean cancelled = false;

		/**
		 * Runs on the UI thread after all rows are posted, and also refreshes the subtask builder
		 * when that section is shown.
		 */
		private void restoreScroll() {
			scrollTo(savedScrollY);
			SubtaskListBuilder builder = subtaskBuilder;
			if(builder != null && subtasksEnabled) {
				builder.refresh();
			}
		}

		private void runLoad() {
			load();
		}

		/**
		 * A view that still has a parent is detached first, because adding a view that already has
		 * a parent throws.
		 */
		private void attachView(View view) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if(parent != null) {
				parent.removeView(view);
			}
			container.addView(view);
		}

		/**
		 * params are, in order, row id, title, side text, entry flag and position. The row is
		 * added by the subtask builder on the UI thread.
		 */
		@Override
		public void onSubtaskAdded(Object... params) {
			final String rowId = (String) params[0];
			final String title = (String) params[1];
			final String sideText = (String) params[2];
			final String newEntry = (String) params[3];
			final int pos = (Integer) params[4];
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					subtaskBuilder.addSubtaskRow(rowId, title, sideText, newEntry, pos);
				}
			});
		}

		/**
		 * Empties each enabled section's layout and rebuilds it without reloading the rest of the
		 * panel.
		 */
		@Override
		public void onReload() {
			if(subtasksEnabled) {
				LinearLayout layout = (LinearLayout) container.findViewById(398);
				if(layout != null) {
					layout.removeAllViews();
				}
				addSubtasksPanel();
			}
			if(goalsEnabled) {
				LinearLayout layout = (LinearLayout) container.findViewById(399);
				if(layout != null) {
					layout.removeAllViews();
				}
				addGoalsPanel();
			}
		}

		/**
		 * As onSubtaskAdded, the row is added on the UI thread.
		 */
		@Override
		public void onGoalAdded(Object... params) {
			final String rowId = (String) params[0];
			final String title = (String) params[1];
			final String sideText = (String) params[2];
			final String newEntry = (String) params[3];
			final int pos = (Integer) params[4];
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					goalBuilder.addGoalRow(rowId, title, sideText, newEntry, pos);
				}
			});
		}

		void cancel() {
			cancelled = true;
			running = false;
		}

		/**
		 * Runs on the background thread. running is cleared only after every row and the scroll
		 * restore are posted.
		 */
		void load() {
			loadAll();
			activity.runOnUiThread(() -> restoreScroll());
			running = false;
		}

		/**
		 * cancelled is reset so that rows queued by this new pass are attached.
		 */
		void start() {
			running = true;
			cancelled = false;
			Utils.runInBackground(() -> runLoad());
		}

		boolean isRunning() {
			return running;
		}

		/**
		 * Rows of a cancelled pass are dropped. The others are posted to the UI thread in call
		 * order.
		 */
		void queueView(View view) {
			if(cancelled) {
				return;
			}
			activity.runOnUiThread(() -> attachView(view));
		}
	}
}
