/*
 * Builds the subtask list for one task as indented rows that can expand into an action bar.
 * fetchSubtasks reads the top-level subtasks by task id and, through loadNestedSubtasks, the
 * children of each open one. It passes every live row, with its depth, to rowAdder.publish; in
 * SubtaskLoaderTask each publish becomes an addSubtaskRow call. A tap on a row either reports it
 * through onSubtaskChanged or, with autoExpand, collapses every other row and inflates actions.
 * Those actions toggle completion, cycle priority, open the editor, or pass the id to
 * onItemSelected. Each status or priority change is written to the database and passed to
 * pushCloudChange.
 */
package app.subtasks;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.AnimationUtils2;
import app.ui.EditViewHelper;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import app.util.ErrorReporter;
import app.util.StringUtils;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.callbacks.ViewCallback;

import java.util.ArrayList;
import java.util.List;

public class SubtaskListBuilder {
	
	
	/**
	 * When true, a tap expands or collapses the row in place; when false, a tap only reports the
	 * row.
	 */
	boolean autoExpand; 
	float density; 

	Activity activity; 
	ViewGroup container;
	AppController listener;
	
	String taskId;
	
	/**
	 * Receives a String[] of {id, title} when a row is tapped.
	 */
	Callback onSubtaskChanged;
	/**
	 * Receives rowCount once per load, from notifyLoaded.
	 */
	Callback onLoaded;
	Callback onItemSelected;

	/**
	 * Receives each row through publish and is asked to reload the list through refresh.
	 */
	ViewCallback rowAdder;
	EgoTimerDatabase database; 

	/**
	 * Counts rows passed to publish since the last prepare; notifyLoaded reports this value.
	 */
	int rowCount = 0;

	/**
	 * textPadding5 pads each title from its icon; textPadding10 is the indent added per depth
	 * level.
	 */
	int textPadding5;
	int textPadding10;
	int textPadding15;

	/**
	 * The constructor replaces the initial white; resetRow and the tap handler compare this
	 * against white to decide whether a title's colour must be switched.
	 */
	int textColor = Color.WHITE;

	/**
	 * The outer layout of every row added since prepare; resetAllRows walks it to collapse rows.
	 */
	List<ViewGroup> rows;

	/**
	 * Shared by every title view, so resetRow can find a row's title with findViewById inside that
	 * row.
	 */
	static int textViewId = 192;

	public SubtaskListBuilder(
			ViewGroup container,
			String taskId,
			EgoTimerDatabase database,
			Activity activity,
			AppController listener,
			float density,
			Callback onSubtaskChanged,
			Callback onItemSelected,
			boolean autoExpand,
			Callback onLoaded,
			ViewCallback rowAdder,
			boolean firstCall
			) {

		this.container = container;
		this.taskId = taskId;
		this.database = database;
		this.activity = activity;
		this.listener = listener;
		this.density = density;

		this.textPadding5 = ViewUtils.scaleByDensity(density, 5);
		this.textPadding10 = ViewUtils.scaleByDensity(density, 10);
		this.textPadding15 = ViewUtils.scaleByDensity(density, 15);


		this.onSubtaskChanged = onSubtaskChanged;
		this.onItemSelected = onItemSelected; 
		this.autoExpand = autoExpand;
		this.onLoaded = onLoaded;
		this.rowAdder = rowAdder;

		this.textColor = EditViewHelper.getGreyOrWhite();
		// firstCall true clears the container; false keeps the views already there but still
		// starts a new rows list and a zero count.
		prepare(firstCall);

	}

	
	/**
	 * Children are queried under "SUB_" plus the parent id, while top-level subtasks use the bare
	 * task id. The depth is increased first, so children of a depth-1 row get depth 2. Recursion
	 * happens only into "newTask" rows and only while depth < 15, so the deepest depth published
	 * is 15.
	 */
	private void loadNestedSubtasks(String parentId, int hierarchyDepth) {
		hierarchyDepth++; 
		
		
        String stub = "SUB_";
      Cursor c = database.getSubtasks(stub + parentId); 
      
      if (c != null) { 
      while (c.isAfterLast() == false) {

          String id = c.getString(c.getColumnIndex("_id"));
          String title = c.getString(c.getColumnIndex("title"));
          String status = c.getString(c.getColumnIndex("status"));
          String priority = c.getString(c.getColumnIndex("priority"));

          // moveToNext must come before continue, otherwise the loop would read the same row
          // forever; a skipped row's children are not loaded either.
          if (status == null || status.equals("deleted")) { c.moveToNext(); continue; }
          rowCount++; 
          rowAdder.publish(title, status, priority, id, hierarchyDepth); 
          
          // Completed and other non-open subtasks are still shown, but their children are not
          // fetched.
          if (hierarchyDepth < 15) {
              if (status != null && status.equals("newTask")) {
             	 loadNestedSubtasks(id, hierarchyDepth); 
              }
          }

          c.moveToNext();
      }
      c.close();
      }
	}

	/**
	 * Collapses an expanded row: child 0 is the icon and title line, child 1 is the action bar
	 * from inflateSubtaskRow, and a row with one child is left alone. It clears the tap highlight
	 * and, if textColor is not white, restores it on the title to undo the white applied on
	 * expand; a null tv is looked up by textViewId.
	 */
	private void resetRow(ViewGroup ll, TextView tv) {
		if (ll.getChildCount() > 1) {
			ll.removeViewAt(1);
			ll.setBackgroundResource(0);
			if (tv == null) {
				tv = (TextView) ll.findViewById(textViewId);
			}
			if (tv != null && textColor != Color.WHITE) {
					tv.setTextColor(textColor);
			}
		}
	}

	/**
	 * The current priority is read from the database, not from the row, and cycles 1→2→3→1; any
	 * other value, or no row at all (default "3"), becomes "1". For example, a stored "2" is saved
	 * as "3" and both images switch to the a variants. iv1 is the action bar image and iv2 the
	 * row's tiny icon.
	 */
	private void cyclePriority(final String id, final ImageView iv1, ImageView iv2) {
		Cursor prioCursor = database.getSubtask(id);
		String prio_ = "3";
		if (prioCursor != null) {
			// moveToFirst positions the cursor before the read, and the count check keeps an empty
			// result on the default.
			prioCursor.moveToFirst();
			int rows = prioCursor.getCount();
			if (rows > 0) prio_  = StringUtils.nullToEmpty(prioCursor.getString(
					prioCursor.getColumnIndex("priority")));
			prioCursor.close();
		}

		if (prio_.equals("1")) {
			setSubtaskPriority(id, "2");
			iv1.setImageResource(R.drawable.subtask_priority_b);
			iv2.setImageResource(R.drawable.subtask_priority_b);

			iv2.setImageResource(R.drawable.priority_b_tiny);
		} else if (prio_.equals("2")) {
			setSubtaskPriority(id, "3");
			iv1.setImageResource(R.drawable.subtask_priority_a);
			iv2.setImageResource(R.drawable.priority_a_tiny);
		} else if (prio_.equals("3")) {
			setSubtaskPriority(id, "1");
			iv1.setImageResource(R.drawable.subtask_priority_c);
			iv2.setImageResource(R.drawable.priority_c_tiny);
		} else {
			setSubtaskPriority(id, "1");
			iv1.setImageResource(R.drawable.subtask_priority_c);
			iv2.setImageResource(R.drawable.priority_c_tiny);
		}
	}

	/**
	 * In SubtaskLoaderTask this starts a new load that clears the container and rebuilds every
	 * row.
	 */
	private void reloadRows() {
		rowAdder.refresh();

	}

	/**
	 * Called before a row expands, so with autoExpand at most one row shows its action bar.
	 */
	private void resetAllRows() {
		for (ViewGroup row : rows) {
			resetRow(row, null);
		}
	}

	/**
	 * Every priority change made from these rows goes through this local write followed by
	 * pushCloudChange for the SUBTASKS table.
	 */
	private void setSubtaskPriority(String id, String priority) {

		database.updateSubtaskPriority(id, priority);
		listener.pushCloudChange(id, CloudSync.SyncTable.SUBTASKS);
	}

	/**
	 * The inflated bar becomes child 1 of ll, which is what resetRow removes and what the
	 * childCount == 1 test in the tap handler checks.
	 */
	private void inflateSubtaskRow(final String id, final ViewGroup ll, final ImageView iv, final TextView tv) {

		LayoutInflater li = LayoutInflater.from(activity);
		View vSubTaskResults = li.inflate(R.layout.list_item_task_subtasks,	null);



		View llstatus = vSubTaskResults.findViewById(R.id.llCompleted);
		ImageView imgcompleted = (ImageView) vSubTaskResults.findViewById(R.id.imgCompleted);
		// Light theme swaps in the profi variants of the completed and add icons.
		if (Settings.isLightTheme()) imgcompleted.setImageResource(R.drawable.subtask_completed_profi);

		ImageView imgadd = (ImageView) vSubTaskResults.findViewById(R.id.imgAdd);
		if (Settings.isLightTheme()) imgadd.setImageResource(R.drawable.btn_add_small_forsub_profi);

		View llPlus = vSubTaskResults.findViewById(R.id.llAdd);
		View llpriority = vSubTaskResults.findViewById(R.id.llPriority);
		View lldeleted = vSubTaskResults.findViewById(R.id.llDeleted);

		// check current priority
		final ImageView subtP = (ImageView) vSubTaskResults.findViewById(R.id.imgPriority);
		// Same mapping as addSubtaskRow's: "3"→a, "2"→b, anything else→c; the value must be
		// non-null for equals.
		String sub_prio = database.getSubtaskPriority(id);

		if (sub_prio.equals("1")) {
			subtP.setImageResource(R.drawable.subtask_priority_c);
		} else if (sub_prio.equals("2")) {
			subtP.setImageResource(R.drawable.subtask_priority_b);
		} else if (sub_prio.equals("3")) {
			subtP.setImageResource(R.drawable.subtask_priority_a);
		} else {
			subtP.setImageResource(R.drawable.subtask_priority_c);
		}

		ll.addView(vSubTaskResults);
		// Any status other than completed becomes completed, and completed goes back to newTask;
		// the row is then collapsed and the whole list reloaded, so every row is rebuilt from the
		// database.
		llstatus.setOnTouchListener(new TouchFeedbackListener(new Callback() {
        @Override
        public void invoke(Object p) {
			String status = database.getSubtaskStatus(id);
			if (!status.equals("completed")) {
				setSubtaskStatus(id, "completed");
			} else if (status.equals("completed")) {
				setSubtaskStatus(id, "newTask");
			}

			resetRow(ll, null);

			reloadRows();
        }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
 
		
		// Priority changes update both images in place, without a reload.
		llpriority.setOnTouchListener(new TouchFeedbackListener(new Callback() {
        @Override
        public void invoke(Object p) {

			cyclePriority(id, subtP, iv);

        }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
 
		// Only opens the editor; whatever comes back is handled by the activity.
		lldeleted.setOnTouchListener(new TouchFeedbackListener(new Callback() {
        @Override
        public void invoke(Object p) {
			openEditSubtask(id);
        }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
		
		// The plus action hands the subtask id to onItemSelected.
		llPlus.setOnTouchListener(new TouchFeedbackListener(new Callback() {
        @Override
        public void invoke(Object p) {

			onItemSelected.invoke(id);
        }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
	 
	}

	/**
	 * The id travels as the "RowId" extra, and the result returns to the activity's
	 * onActivityResult with request code 591.
	 */
	private void openEditSubtask(String id) {
		Intent intent = new Intent(activity, EditSubTask.class);
		intent.putExtra("RowId", id);
		activity.startActivityForResult(intent, 591);
	}

	/**
	 * "completed" goes through markSubtaskCompleted and every other status through
	 * updateSubtaskStatus; both are then passed to pushCloudChange.
	 */
	private void setSubtaskStatus(String rowId, String status) {
		if (status.equals("completed")) {
			database.markSubtaskCompleted(rowId);
		} else {
			database.updateSubtaskStatus(rowId, status);
		}
		listener.pushCloudChange(rowId, CloudSync.SyncTable.SUBTASKS);
	}
	
	public void notifyLoaded() {
		
		if (onLoaded != null) onLoaded.invoke(rowCount);
	}
	
	
	
	/**
	 * Must run before each load: fetchSubtasks only ever adds to rowCount, and resetAllRows must
	 * not reach views that are gone.
	 */
	public void prepare(boolean reload) {

		if (reload) container.removeAllViews();
		rows = new ArrayList<ViewGroup>();
		
		rowCount = 0; 
	}

	/**
	 * rowNo is the depth, and the left padding is rowNo × textPadding10, so top-level rows at
	 * depth 1 are already one step in and depth 3 rows three steps in. priority and status must be
	 * non-null.
	 */
	public void addSubtaskRow(final String title, String status,
								 final String priority, final String taskId, final int rowNo) {

		// Create the main vertical container for this row
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(rowNo * textPadding10, 0, 0, 0);

		// Horizontal layout for icon + text
		final LinearLayout iconTextLayout = new LinearLayout(activity);
		iconTextLayout.setOrientation(LinearLayout.HORIZONTAL);
		iconTextLayout.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.addView(iconTextLayout, llLayoutParams);

		// Priority Icon
		final ImageView priorityIcon = new ImageView(activity);
		// Matches the cycle in cyclePriority: "3"→a, "2"→b, anything else→c.
		int icon = priority.equals("3") ? R.drawable.priority_a_tiny
				: priority.equals("2") ? R.drawable.priority_b_tiny
				: R.drawable.priority_c_tiny;
		priorityIcon.setImageResource(icon);
		iconTextLayout.addView(priorityIcon);

		// Text view for the task title
		final TextView textView = new TextView(activity);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		textView.setTextColor(textColor);
		textView.setPadding(textPadding5, 0, 0, 0);
		textView.setText(title);
		textView.setId(textViewId);
		iconTextLayout.addView(textView);

		// Check for notes, contacts, attachments and locations
		int notesCount = database.countNotes(taskId, "subtasks");
		int contactsCount = database.countContacts(taskId, "subtasks");
		int attachmentsCount = database.countAttachments(taskId, "subtasks");
		int locationsCount = database.countLocations(taskId, "subtasks");

		boolean addAttachmentIcon = (notesCount > 0 || contactsCount > 0 || attachmentsCount > 0 || locationsCount > 0);

		if (addAttachmentIcon) {
			// For example, "Call" becomes "   Call": the icon replaces characters 0 and 1, and the
			// third space keeps a gap before the title.
			String taskTxt = "   " + title; // Space for ImageSpan
			SpannableString ss1 = new SpannableString(taskTxt);
			ss1.setSpan(new ImageSpan(activity, R.drawable.icon_attachment, 1), 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			textView.setText(ss1);
		} else {
			textView.setText(title);
		}

		// Handle task status
		if (status.equals("completed")) {
			textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			priorityIcon.setVisibility(View.GONE); // Hide priority for completed tasks
		}

		LinearLayout.LayoutParams lpparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);

		// Add the row to the parent container
		container.addView(ll, lpparams);
		AnimationUtils2.fadeInVisible(ll, 300); // FadeIn Animation
		rows.add(ll);

		// Click handling logic
		ll.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void invoke(Object p) {
				// The highlight is set first; if the tap collapses the row, resetRow clears it
				// again, so only expanded rows keep it.
				ll.setBackgroundResource(Settings.getSubtasksDropdownColor());

				if (autoExpand) {
					// One child means collapsed, since expanding adds the action bar as a second
					// child.
					if (ll.getChildCount() == 1) { // Only expand if the row is collapsed
						resetAllRows();

						// On a dark theme with non-white text, the expanded title turns white;
						// resetRow restores textColor when the row collapses.
						if (textColor != Color.WHITE && !Settings.isLightTheme()) {
							textView.setTextColor(Color.WHITE);
						}

						inflateSubtaskRow(taskId, ll, priorityIcon, textView);
						onSubtaskChanged.invoke(new String[]{taskId, title});
					} else {
						resetRow(ll, textView); // Collapse the row
					}
				} else {
					onSubtaskChanged.invoke(new String[]{taskId, title});
				}
			}
		}, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
	}


	/**
	 * Top-level rows are published at depth 1, and only "newTask" rows have their nested children
	 * loaded. The loop reads before making any move, so getSubtasks must return the cursor on its
	 * first row. Returning null as Void lets doInBackground return this call directly.
	 */
	public Void fetchSubtasks() {
		ErrorReporter.logMessage("fetchSubtasks");
		Cursor c = database.getSubtasks(taskId);

		if (c != null) {
			while (c.isAfterLast() == false) {

                String _id = c.getString(c.getColumnIndex("_id"));
                String title = c.getString(c.getColumnIndex("title"));
	            String status = c.getString(c.getColumnIndex("status"));
	            String priority = c.getString(c.getColumnIndex("priority"));
	          
	            // A null or deleted status hides the row and everything beneath it.
	            if (status != null && !status.equals("deleted")) {
	            	rowCount ++;
			  rowAdder.publish(title, status, priority, _id, 1);
		
				
	            	
			  if (status.equals("newTask")){
				  loadNestedSubtasks(_id, 1);
		    	}
	            }
	          
	            c.moveToNext();
			}
			c.close();
		}
		return null; 
	}

	/**
	 * Clears the list and loads its rows again on the calling thread; the count is reported on the
	 * UI thread, as its listener changes views.
	 */
	public void buildList() {
		prepare(true);
		fetchSubtasks();
		activity.runOnUiThread(this::notifyLoaded);
	}

	/**
	 * Rebuilds on the calling thread through buildList, whereas SubtaskLoaderTask.refresh starts a
	 * background task instead.
	 */
	public void refresh() {
		buildList();
	}

	/**
	 * Affects rows added later and the colour that resetRow restores.
	 */
	public void setTextColor(int itemTextColor) {
		this.textColor = itemTextColor; 
	}

}
