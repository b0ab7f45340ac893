/*
 * Each show method assembles a list of TaskRow values from TaskListBuilder and hands it to open.
 * open builds the whole layout in code and creates a fresh Dialog every time. It also replaces the
 * dialog and btnGoals fields, so dismiss and setGoalsButtonVisible act on the latest dialog and
 * need at least one open before them. Every button dismisses the dialog before calling back, so a
 * callback may open another dialog straight away.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.List;

import app.callback.Callback;
import app.model.TaskListBuilder;
import app.model.TaskRow;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DeviceUtils;

/**
 * Picks a category (or goal) row from a list. A tapped row goes to onCategorySelected; the
 * "add new category" button asks for a name and hands it to onNewCategory; the goals button calls
 * onSelectFromGoals. The rows come from TaskListBuilder.
 */
public class CategoryDialog {
    final Activity activity;
    final CategoryCallbacks callbacks;
    final TaskListBuilder rows;
    final int screenWidth;
    final float density;
    Dialog dialog;
    TextView btnGoals;

    public CategoryDialog(Activity activity, EgoTimerDatabase db, AppController controller, AppSettings prefs,
                          CategoryCallbacks callbacks, int screenWidth, LayoutInflater inflater, float density, long userId) {
        this.activity = activity;
        this.callbacks = callbacks;
        this.screenWidth = screenWidth;
        this.density = density;
        // One row builder per dialog, made from the database, controller, settings, user id and
        // density that the caller passed.
        this.rows = new TaskListBuilder(activity, db, controller, prefs, userId, density);
    }

    /** Task categories; allowNew shows the add button, goalsButton the goals button. */
    public void showCategoryDialog(boolean allowNew, boolean goalsButton) {
        open(rows.fetchCategories(), allowNew);
        // Must follow open, because open creates btnGoals hidden.
        setGoalsButtonVisible(goalsButton);
    }

    /** Task categories as a filter; withAll puts an "All" row first. */
    public void show(boolean allowNew, boolean withAll) {
        List<TaskRow> list = new ArrayList<>();
        if (withAll) {
            // The All row has the id "ALL" and type All, which lets the receiver tell it apart
            // from a real category.
            list.add(new TaskRow(activity.getString(R.string.All), "ALL", TaskRow.RowType.All, true, 0, 0));
        }
        list.addAll(rows.fetchCategories());
        open(list, allowNew);
    }

    /**
     * Plan-future rows, goals, categories and the open-task rows as asked, plus the inactive row
     * unless mode is HideFeature. New categories can be added where categories are listed.
     */
    public void showGoalsDialog(boolean planFuture, boolean goals, boolean categories, boolean openTasks,
                                TaskListBuilder.InactiveMode mode) {
        // Sections are appended in a fixed order: plan-future, goals, categories, open tasks, then
        // the inactive row.
        List<TaskRow> list = new ArrayList<>();
        if (planFuture) list.addAll(rows.planFutureRows());
        if (goals) list.addAll(rows.fetchGoals());
        if (categories) list.addAll(rows.fetchCategories());
        if (openTasks) list.addAll(rows.openTaskRows());
        if (mode != TaskListBuilder.InactiveMode.HideFeature) list.addAll(rows.inactiveRow(mode));
        // The add button appears only when categories are part of the list.
        open(list, categories);
    }

    public void setGoalsButtonVisible(boolean visible) {
        // btnGoals exists only after open has run; before that, this call fails.
        btnGoals.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Shared style for the title, rows and buttons; the padding is 12 scaled by density.
     */
    private TextView text(String s, int sizeSp) {
        TextView tv = new TextView(activity);
        tv.setText(s);
        tv.setTextSize(sizeSp);
        tv.setTextColor(Settings.getDefaultColorOrNone());
        int pad = ViewUtils.scaleByDensity(density, 12);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }

    private void open(List<TaskRow> list, boolean allowNew) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(Settings.getDialogGradient());
        // Divides before multiplying: a 1080-pixel screen gives 1080/5*4 = 864.
        root.setMinimumWidth(screenWidth / 5 * 4);
        root.addView(text(activity.getString(R.string.SelectCategory), 20));

        LinearLayout items = new LinearLayout(activity);
        items.setOrientation(LinearLayout.VERTICAL);
        for (final TaskRow row : list) {
            TextView tv = text(row.title, 18);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Dismisses first, so the callback runs with this dialog already gone.
                    callbacks.onCategorySelected(row);
                }
            });
            items.addView(tv);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(items);
        // A height of 0 with weight 1 lets the list take the space left over by the title and
        // buttons, so a long list scrolls while the buttons stay visible.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView btnNew = text(activity.getString(R.string.AddNewCategory), 18);
        btnNew.setVisibility(allowNew ? View.VISIBLE : View.GONE);
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                askNewCategory();
            }
        });
        root.addView(btnNew);

        btnGoals = text(activity.getString(R.string.SelectParentFromGoals), 18);
        // Stays hidden until setGoalsButtonVisible shows it.
        btnGoals.setVisibility(View.GONE);
        btnGoals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callbacks.onSelectFromGoals();
            }
        });
        root.addView(btnGoals);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.show();
        // The width is applied after show, once the dialog's window exists. It depends on whether
        // the device is a tablet and on 600 scaled by density.
        ViewUtils.setDialogWidth(activity, dialog, DeviceUtils.isTablet(activity), ViewUtils.scaleByDensity(density, 600));
    }

    private void askNewCategory() {
        final TextInputDialog input = new TextInputDialog(activity, screenWidth);
        input.showDialog(activity.getString(R.string.EnterNewCategory), null, new Callback() {
            @Override
            public void onResult(Object name) {
                input.closeDialog();
                // The input dialog reports its text as an Object. The input is closed and the text
                // cast to String before the name goes on.
                callbacks.onNewCategory((String) name);
            }
        }, null);
    }
}
