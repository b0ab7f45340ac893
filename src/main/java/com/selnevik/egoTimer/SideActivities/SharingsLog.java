/*
 * Shows recent sharing-log rows from the database as tappable text rows, hides same-day repeats,
 * and lets the user clear the log. onCreate opens the database and builds the settings and
 * AppController objects that row building needs. It then marks sharings as seen and wires the
 * delete button. Each onResume reloads the rows through loadEntries, showEntries and buildRow.
 * Tapping a row opens the record for its table type and finishes this screen. The delete button
 * asks for confirmation first, then marks sharings deleted and finishes.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback.Callback;
import app.dialog.PosNegDialog;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.ImageTouchFeedbackListener;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.SharingsLogHelper;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditCategory;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SharingsLog extends Activity {

	AppSettings settings;
	AppController iconHelper;
	EgoTimerDatabase database;
	/**
	 * Pixel sizes converted from 5dp and 10dp in onCreate. createTextView uses them as each row's
	 * inner padding and top margin.
	 */
	int padding;
	int margin;

	/**
	 * Looked up again on every showEntries call, so it is only valid after setContentView.
	 */
	LinearLayout holder;

	private void prepare() {
	}

	/**
	 * One row from the sharing-log cursor. isDuplicate compares every field except logDate, so the
	 * comment is normalised through nullToEmpty before any comparison.
	 */
	class LogEntry {
		String log;
		String tableType;
		String assId;
		String comment;
		String userName;
		String logDate;
		String predicate;

		public LogEntry(String theLog, String theTableType, String theAssId, String theComment, String theUserName,
				String theLogDate, String thePredicate) {
			this.log = theLog;
			this.tableType = theTableType;
			this.assId = theAssId;
			this.comment = DateTimeUtils.nullToEmpty(theComment);
			this.userName = theUserName;
			this.logDate = theLogDate;
			this.predicate = thePredicate;
		}

		/**
		 * True exactly when isDateStringNotBefore(this.logDate, other.logDate) reports false. Both
		 * dates are parsed with the pattern yyyy-MM-dd HH:mm:ss.
		 */
		private boolean isNewerThan(LogEntry theTest) {
			if (!DateTimeUtils.isDateStringNotBefore(this.logDate, theTest.logDate, "yyyy-MM-dd HH:mm:ss")) {
				return true;
			}

			return false;
		}

		/**
		 * Tests only whether both dates fall on the same day, via isSameDayStrings, with the other
		 * entry's date passed first.
		 */
		private boolean isOlderThan(LogEntry theTest) {
			return DateTimeUtils.isSameDayStrings(theTest.logDate, this.logDate, "yyyy-MM-dd HH:mm:ss");
		}

		/**
		 * Compares this entry only against other entries for the same sharing, and needs both date checks to pass
		 * before it counts as a duplicate.
		 */
		public boolean isDuplicate(List<LogEntry> theTotalList) {
			Iterator<LogEntry> it = theTotalList.iterator();
			while (it.hasNext()) {
				LogEntry i = it.next();
				// The identity check stops an entry from matching itself. TextUtils.equals treats
				// two nulls as equal, so missing fields still match each other.
				if (i != this && TextUtils.equals(i.log, log) && TextUtils.equals(i.tableType, tableType)
						&& TextUtils.equals(i.assId, assId) && TextUtils.equals(i.userName, userName)
						&& TextUtils.equals(i.predicate, predicate) && TextUtils.equals(i.comment, comment)) {
					// Both date checks must pass. Two identical entries from different days are
					// therefore never hidden.
					if (isOlderThan(i)) {
						if (isNewerThan(i)) {
							return true;
						}
					}
				}
			}

			return false;
		}

	}

	/**
	 * Builds one LogEntry per row of the cursor returned for the limit "200". Column indices are
	 * resolved once, before the loop. A null cursor yields an empty list, and a non-null cursor is
	 * closed after the loop.
	 */
	private List<LogEntry> loadEntries() {
		List<LogEntry> mList = new ArrayList<LogEntry>();
		Cursor c = database.getRecentSharingLogs("200");
		if (c != null) {
			int indComment = c.getColumnIndex("comment");
			int indLog = c.getColumnIndex("log");
			int indUserName = c.getColumnIndex("user_name");
			int indLogDate = c.getColumnIndex("log_date");
			int indPredicate = c.getColumnIndex("predicate");
			int indTableType = c.getColumnIndex("table_type");
			int indAssID = c.getColumnIndex("assId");

			// The current row is read before advancing, so reading begins wherever the cursor
			// returned by getRecentSharingLogs is positioned.
			while (!c.isAfterLast()) {
				String theLog = c.getString(indLog);
				String theComment = c.getString(indComment);
				String theUserName = c.getString(indUserName);
				String theLogDate = c.getString(indLogDate);
				String thePredicate = c.getString(indPredicate);
				String theTableType = c.getString(indTableType);
				String theAssId = c.getString(indAssID);

				LogEntry myLogE = new LogEntry(theLog, theTableType, theAssId, theComment, theUserName, theLogDate,
						thePredicate);
				mList.add(myLogE);
				c.moveToNext();
			}

			c.close();
		}
		return mList;
	}

	/**
	 * Formats the log date with iconHelper, builds the display text (passing false as the last
	 * flag), and attaches a touch callback. The callback captures this entry, so a tap opens that
	 * entry's own record.
	 */
	private View buildRow(final LogEntry entry) {
		String sSharedDate = entry.logDate;

		sSharedDate = SharingsLogHelper.formatSharedDate(sSharedDate, iconHelper);

		String sMsg = SharingsLogHelper.buildSharingMessage(this, entry.userName, entry.log, entry.predicate,
				entry.tableType, entry.comment, sSharedDate, false);
		View nTv = createTextView(sMsg);

		nTv.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object theData) {
				openSharing(entry.tableType, entry.assId);
			}
		}, 0, R.drawable.bg_shape_selector_yellow));

		return nTv;
	}

	private TextView createTextView(String theText) {
		TextView rTv = new TextView(this);
		rTv.setText(theText);
		// Text is 14sp, or 18sp when settings report a tablet.
		int iSize = 14;
		if (settings.isTablet()) {
			iSize = 18;
		}
		rTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, iSize);

		rTv.setPadding(padding, padding, padding, padding);

		EditViewHelper.styleSecondaryText(rTv);

		LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		nLp.topMargin = margin;
		rTv.setLayoutParams(nLp);

		return rTv;
	}

	private void initUi() {
		prepare();

		applyTitle();

	}

	/**
	 * Clears previous rows first, so repeated onResume calls do not stack rows. isDuplicate scans
	 * the whole list for every entry, so 200 entries cost up to 40,000 comparisons.
	 */
	private void showEntries(List<LogEntry> theEntries) {
		holder = (LinearLayout) findViewById(R.id.llHolder);
		holder.removeAllViews();

		for (LogEntry i : theEntries) {

			if (!i.isDuplicate(theEntries)) {
				holder.addView(buildRow(i));
			}
		}
	}

	private void onEmptyLog() {
		DateTimeUtils.logMessage("ON EMPTY LOG");
		confirmClearLog();
	}

	/**
	 * Tasks, goals, categories and notes open their editor with the row id as "RowId". Calendars
	 * and isotimer_events both open _Calendar with CHECK_NEW_SHARINGS instead of a row id. Any
	 * other table type starts nothing and leaves this screen open.
	 */
	private void openSharing(String theTableType, String theRowID) {
		Intent openThis = null;
		if (theTableType.equals("tasks")) {
			openThis = new Intent(this, EditTask.class);
			openThis.putExtra("RowId", theRowID);
		} else if (theTableType.equals("goals")) {
			openThis = new Intent(this, EditGoal.class);
			openThis.putExtra("RowId", theRowID);
		} else if (theTableType.equals("categories")) {
			openThis = new Intent(this, EditCategory.class);
			openThis.putExtra("RowId", theRowID);
		} else if (theTableType.equals("calendars")) {
			openThis = new Intent(this, _Calendar.class);
			openThis.putExtra("CHECK_NEW_SHARINGS", true);
		} else if (theTableType.equals("isotimer_events")) {
			openThis = new Intent(this, _Calendar.class);
			openThis.putExtra("CHECK_NEW_SHARINGS", true);
		} else if (theTableType.equals("notes")) {
			openThis = new Intent(this, EditNote.class);
			openThis.putExtra("RowId", theRowID);
		}

		if (openThis != null) {
			startActivity(openThis);
			// Finishing after the start means Back from the opened screen does not return to this
			// log.
			this.finish();
		}

	}

	private void setupDeleteButton() {
		ImageView btnDelete = (ImageView) findViewById(R.id.btnDelete);
		// Layouts without btnDelete simply get no delete action.
		if (btnDelete != null) {
			Settings.isSmallLayout();
			btnDelete.setImageResource(R.drawable.btndelete_topbar);

			Callback tCallback = new Callback() {

				@Override
				public void call(Object theData) {
					onEmptyLog();
				}
			};

			btnDelete.setOnTouchListener(new ImageTouchFeedbackListener(tCallback, R.drawable.btndelete_topbar, R.drawable.btndelete_topbar_pressed));

		}
	}

	private void applyTitle() {
		final String text = getString(R.string.SharingsLog);
		HeaderStyler.setupTitle(this, text, null);
	}

	/**
	 * d is final so both callbacks can dismiss it. Confirming marks sharings deleted in the
	 * database and closes the screen, while cancelling only dismisses the dialog.
	 */
	private void confirmClearLog() {
		final PosNegDialog d = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
		String msgQuest = getString(R.string.QuestionEmptyLog);
		String sPositive = "";
		final Callback posCbDelete = new Callback() {
			@Override
			public void call(Object theObject) {
				database.markSharingsDeleted();
				d.dismiss();
				finish();
			}
		};

		final Callback negCbExit = new Callback() {
			@Override
			public void call(Object theObject) {
				d.dismiss();
			}
		};

		d.create(msgQuest, sPositive, posCbDelete, negCbExit);
		d.show();
	}

	private void refreshEntries() {
		List<LogEntry> mList = loadEntries();

		showEntries(mList);

	}

	/**
	 * Runs once per onCreate, before onResume loads the rows.
	 */
	private void syncLog() {
		database.markSharingsSeen();
	}

	/**
	 * The database is opened before AppSettings and AppController, which both receive it.
	 * setContentView must precede the findViewById calls in initUi and setupDeleteButton.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = new EgoTimerDatabase(this);
		database.open();
		settings = new AppSettings(this, database);
		iconHelper = new AppController(this, database, settings);
		padding = ViewUtils.dpToPx(this, 5);
		margin = ViewUtils.dpToPx(this, 10);

		setRequestedOrientation(settings.getOrientationCode());
		setContentView(R.layout.sharings_log);
		findViewById(R.id.mainll1).setBackgroundResource(Settings.getThemeBackgroundRes());

		initUi();
		syncLog();
		setupDeleteButton();
	}

	/**
	 * Rows are rebuilt on every resume, so returning from an opened record shows the current log.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshEntries();
	}

}
