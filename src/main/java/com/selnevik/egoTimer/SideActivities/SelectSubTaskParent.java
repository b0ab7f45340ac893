/*
 * Parent picker limited to one task tree. The tree's top row id comes from the launching intent,
 * and SubtaskLoaderTask loads that tree instead of the category list. A launch without a usable id
 * is cancelled at once. Tapping a task asks for confirmation through the inherited confirmParent,
 * which returns parent_rowId.
 */
package com.selnevik.egoTimer.SideActivities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.callback.Callback;
import app.subtasks.SubtaskLoaderTask;
import app.util.DateTimeUtils;

import com.selnevik.egoTimerPlus.R;

public class SelectSubTaskParent extends SelectTaskParent {

    private void loadParentFromIntent() {
        if (getIntent().hasExtra("TASK_TOPOFTREE_PARENT_ROWID")) {
            this.parentRowId = getIntent().getStringExtra(
                    "TASK_TOPOFTREE_PARENT_ROWID");
        }

        // Runs after super.onCreate and before onResume calls initViews, so parentRowId is set by
        // the time the tree loads. When isNotEmpty rejects the id, the activity finishes with
        // RESULT_CANCELED.
        if (!DateTimeUtils.isNotEmpty(parentRowId)) {

            cancelResult();
        }
    }

    String parentRowId;

    @Override
    public void loadTasks() {
        loadParentTasks();
    }

    private void loadParentTasks() {

        categories.clear();
        assGoalIds.clear();

        Callback OnTaskTouchUp = new Callback() {
            @Override
            public void invoke(Object data) {
                // The loader passes a two-element array: the row id, then the title.
                String[] dataAr = (String[])data;
                String id = dataAr[0];
                String title = dataAr[1];
                selectedParentId = id;
                confirmParent(title, id);
            }
        };

        Callback callbackOnSuccess = new Callback() {
            @Override
            public void invoke(Object data) {
            }
        };

        // Rows go into the inherited container, which initViews set just before loadTasks ran. The
        // success callback does nothing.
        SubtaskLoaderTask loader = new SubtaskLoaderTask(container, parentRowId, taskDatabase, this, formatter, (getResources().getDisplayMetrics().density), OnTaskTouchUp, callbackOnSuccess, false,null);
        loader.execute();
    }

    @Override
    public void initViews() {
        // super.initViews calls loadTasks, which this class routes to the tree loader. After that,
        // the top task's title is shown, provided the layout has that view and the title is not
        // empty.
        super.initViews();
        showTopOfTreeTask();
    }

    private void showTopOfTreeTask() {
        TextView tvTopOfTree = (TextView)findViewById(R.id.txtTopOfTreeTask);
        if (tvTopOfTree != null) {
            String title = taskDatabase.getTaskTitle(parentRowId);
            if (DateTimeUtils.isNotEmpty(title)) {
                tvTopOfTree.setText(title);
                tvTopOfTree.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadParentFromIntent();
    }
}
