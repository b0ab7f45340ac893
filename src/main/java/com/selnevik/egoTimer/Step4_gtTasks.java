package com.selnevik.egoTimer;

import android.content.Intent;
import android.os.Bundle;

import com.selnevik.egoTimerPlus.R;

import app.ui.HeaderStyler;
import app.ui.StartMyDayBar;
import app.ui.ViewUtils;
import app.dialog.PosNegDialog;
import listener.ChoiceListener;

public class Step4_gtTasks extends GTTasks {

	String numbering;
	boolean cleanupDone = false;

	{ 
		numbering = "3";
	}
	
	private void showCleanupWarningIfNeeded() {
		StartMyDayBar.bindNextButton(this, new ChoiceListener() {
			@Override
			public void onChoice(Object item) {
				if (!cleanupDone) {
					showFinishFirstDialog();
				}
			}
		});
	}

	@Override
	public void exitCleanup() {
		// When assignTime is opened, this screen stays open and the day is not marked ended.
		if (!openAssignTimeIfNeeded()) {
			settings.markMyDayEnded(); 
			startActivity(new Intent(this, ToDoList.class));
			finish();
		}
	}

	@Override
	public void setBoxBackground() {
		currentBox.setBackgroundResource(R.color.theme_profi_blue_highlighter);
	}

	@Override
	public void setupButtons() {
		setSettingsButton();
	}

	public boolean openAssignTimeIfNeeded() {
		if (settings.isIncludeAssignTime()) {
			Intent openAssignTime = new Intent(this, assignTime.class);
			Bundle b = new Bundle();
			b.putString("dfNumbering", numbering);
			openAssignTime.putExtras(b);
			startActivity(openAssignTime);
			return true;
		}
		return false;
	}

	public void showFinishFirstDialog() {
		final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));

		// The positive choice closes the dialog and runs exitCleanup even though not every task
		// was handled.
		dialog.create(null, getString(R.string.PleaseGoThroughAllTheTasksFirst), new ChoiceListener() {
			@Override
			public void onChoice(Object object) {
				dialog.dismiss();
				exitCleanup();
				
			}
		}, new ChoiceListener() {
			@Override
			public void onChoice(Object object) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings.setLastActivityStartMyDay("Step4");
		HeaderStyler.setNumberingText(this, numbering);
	}

	@Override
	public void setLayout() {
		setContentView(R.layout.step4_gt_tasks);
		ViewUtils.setBulletText(this, R.string.CleanUp);
		showCleanupWarningIfNeeded();
	}

	@Override
	public void readInput() {
		super.readInput();
		if (getIntent().hasExtra("dfNumbering")) {
			Bundle b = getIntent().getExtras();
			numbering = b.getString("dfNumbering");
		} else {
			numbering = "5";
		}
	}

}
