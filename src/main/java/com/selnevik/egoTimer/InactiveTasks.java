/*
 * Lists inactive tasks for selection and sets each selected task's status to newTask, using the
 * list, filter and selection state it inherits. reloadFromIntent builds the screen and loads tasks
 * with the inactive filter. The cleanup button either starts the work directly or first asks,
 * through showActionDialog, whether to also run deleteSelected. runCleanupInBackground swaps in a
 * loading layout, does the database updates on a worker thread, then goes back to the UI thread to
 * push the task table to the cloud and close the activity.
 */
package com.selnevik.egoTimer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.dialog.PosNegDialog;
import app.ui.EditViewHelper;
import app.ui.TaskFilter;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;

public class InactiveTasks extends CleanupTasks {
	

	@Override
	public void returnToList() {
		helper.pushCloudTable(SyncTable.TASKS);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setupHeader() {
		super.setupHeader();
		TextView tvTitle = (TextView) findViewById(R.id.TextViewEditTask);
		tvTitle.setText(getString(R.string.InactiveTasks));
	}
	
	@Override
	public void setupCleanupButton() {
		final TextView btnDelTask = (TextView) findViewById(R.id.btnCleanUp);
		
		EditViewHelper.styleTextViewAlt(btnDelTask);
		final int iDefDrawable = EditViewHelper.getAlphaBackground();
		final int iOnTouchDrawable = EditViewHelper.getSelectorBackground();
		btnDelTask.setBackgroundResource(iDefDrawable);
		
		btnDelTask
				.setOnTouchListener(new TouchFeedbackListener(
						new Callback() {
							public @Override void onCallback(Object task) {
								// With no selection only a short toast appears. When taskIds is
								// non-empty the user is asked first; otherwise the work starts
								// with deleteRest false.
								if (selectedIds.size() > 0) {
									if (taskIds.size() > 0)
										showActionDialog();
									else 
										runCleanupInBackground(false);
									
	
								} else
									Toast.makeText(InactiveTasks.this,
											getString(R.string.NothingSelected),
											Toast.LENGTH_SHORT).show();
	
							}
						}, null, iDefDrawable, iOnTouchDrawable, TouchFeedbackListener.defaultSlop));
		

	}
	
	@Override
	public void showActionDialog() {
		// The yes branch passes true, so deleteSelected also runs after the status updates, and
		// the no branch passes false. Each branch dismisses the dialog itself.
		final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
		dialog.setUseYesNo(true);
		dialog.create(getString(R.string.QuestionDeleteTheRest), null, new Callback() {
			@Override
			public void onCallback(Object data) {
				runCleanupInBackground(true);
				dialog.dismiss();				
			}
		}, new Callback() {
			@Override
			public void onCallback(Object data) {
				runCleanupInBackground(false);
				dialog.dismiss();				
			}
		});
		dialog.show();
	}
	
	@Override
	public void showLoading() {
		// The loading layout replaces the whole list layout, so the list is gone until
		// returnToList finishes the activity; the status text is hidden.
		setContentView(R.layout.google_sync_loading);
		View statusLayout = findViewById(R.id.txtStatus);
		statusLayout.setVisibility(View.GONE);

	}
	
	@Override
	public void reloadFromIntent() {
		settings = new AppSettings(this);
		int iOrient = settings.getOrientationCode();
		setRequestedOrientation(iOrient);
		
		
		setContentView(R.layout.cleanup_tasks);
		
		TextView tvDesc = (TextView) findViewById(R.id.txtDescription);
		tvDesc.setText(getString(R.string.SelectInactiveTasks));
		
		
		TextView btnCleanUp = (TextView) findViewById(R.id.btnCleanUp);
		btnCleanUp.setText(getString(R.string.SetTasksActive));
		this.dayOffset = helper.getDayOfWeekValue(false);

		taskContainer = (LinearLayout) findViewById(R.id.llContainer);
		TextView tv = (TextView) findViewById(R.id.TextViewEditTask);
		tv.setText(getString(R.string.InactiveTasks));
		
		setupHeader();
			
		// The filters are reset here, before loadTasks is called, with only the inactive state and
		// the inactive filter string set.
		taskCount = 0;
		categoryFilter = "";
		goalFilter = "";
		filter = "inactive";
		stateFilter = TaskFilter.ListMode.Inactive;
		
		
		loadTasks();
		
		tvDesc.setTextColor(Color.WHITE);
		btnCleanUp.setTextColor(Color.WHITE);
	}

	
	/**
	 * deleteRest decides whether deleteSelected runs after deleteTasks. The database work runs off
	 * the UI thread, and returnToList is posted back because it finishes the activity.
	 */
	public void runCleanupInBackground(final boolean deleteRest) {
		showLoading();

		Thread workThread = new Thread(new Runnable() {

			@Override
			public void run() {

				// deleteTasks pushes the task table itself, and returnToList pushes it again once
				// the work is done.
				deleteTasks();
				if (deleteRest){
					deleteSelected();
				}
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						returnToList();

					}
				});

			}

		});
		workThread.start();
	}
	
	public void deleteTasks() {
		// For each selected id the status is set to newTask in taskDb, the task is moved to that
		// status through helper, and it is touched, with the move repeated after the touch.
		for (String id : selectedIds) {
			taskDb.updateTaskStatus(id, "newTask");
			helper.moveTaskToStatus(id, "newTask");
			taskDb.touchTask(id);
			helper.moveTaskToStatus(id, "newTask");
		}
		
		helper.pushCloudTable(SyncTable.TASKS);
		
	}
	

}
