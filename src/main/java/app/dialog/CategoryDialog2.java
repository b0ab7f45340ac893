/*
 * Shows a dialog without a title bar that lists calendars, reusing the category-picker layout with
 * its add-list and goals buttons hidden. Each show method inflates a fresh view, sizes the scroll
 * area through TaskListBuilder.applyHalfHeight, and passes the dialog and its row container to a
 * new CalendarListController built from the stored activity, settings, listener and source.
 * showCalendars uses the controller's showCalendars and reports a cancel back to the listener.
 * showSelectCalendar uses showWritableCalendars and sets no cancel handler. Each call replaces the
 * dialog field, so that field only refers to the most recent dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.model.TaskListBuilder;
import app.ui.CalendarListController;
import app.ui.ViewUtils;
import app.util.AppSettings;

public class CategoryDialog2 {

    Activity activity;
    AppSettings prefs;
    Dialog dialog;
    CalendarSelectListener listener;
    LayoutInflater inflater;
    float density;
    CalendarListController.CalendarSource source;

    /**
     * The constructor only stores its arguments; nothing is inflated until a show method runs, and
     * density is used only for sizing the scroll area.
     */
    public CategoryDialog2(Activity activity, AppSettings prefs, CalendarListController.CalendarSource source, CalendarSelectListener listener,
                           LayoutInflater inflater, float density) {
        this.activity = activity;
        this.prefs = prefs;
        this.source = source;
        this.listener = listener;
        this.inflater = inflater;
        this.density = density;
    }

    public void showCalendars() {
        View dialogView = inflater.inflate(R.layout.dialog_dump_category, null);

        dialogView.setBackgroundResource(Settings.getDialogGradientRes());

        View btnAddNewList = dialogView.findViewById(R.id.btnAddNewList);
        btnAddNewList.setVisibility(View.GONE);

        View btnSelectFromGoals = dialogView.findViewById(R.id.btnSelectFromGoals);
        btnSelectFromGoals.setVisibility(View.GONE);

        TextView textView1 = (TextView) dialogView.findViewById(R.id.textView1);
        textView1.setText(activity.getString(R.string.Calendars));
        textView1.setTextColor(Settings.getDefaultTextColor());

        View scrollView1 = dialogView.findViewById(R.id.scrollView1);
        TaskListBuilder.applyHalfHeight(activity, scrollView1, density);

        ViewGroup llContainer = (ViewGroup) dialogView.findViewById(R.id.llContainer);
        // A new controller is made on each call, so no list state carries over from one opening to
        // the next.
        CalendarListController calendarListController = new CalendarListController(activity, prefs, listener, source);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(dialogView);

        // The controller gets the dialog itself as well as the container, so it works with the
        // same instance that the cancel handler below is attached to.
        calendarListController.showCalendars(dialog, llContainer);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The listener may be null here; a cancel then just closes the dialog.
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });

        dialog.show();
    }

    /**
     * Differs from showCalendars in its title text, its medium Roboto title font, its use of
     * showWritableCalendars, and in having no cancel handler, so a cancel here is not reported to
     * the listener.
     */
    public void showSelectCalendar(boolean canEdit) {
        View dialogView = inflater.inflate(R.layout.dialog_dump_category, null);

        dialogView.setBackgroundResource(Settings.getDialogGradientRes());

        View btnAddNewList = dialogView.findViewById(R.id.btnAddNewList);
        btnAddNewList.setVisibility(View.GONE);

        View btnSelectFromGoals = dialogView.findViewById(R.id.btnSelectFromGoals);
        btnSelectFromGoals.setVisibility(View.GONE);

        TextView textView1 = (TextView) dialogView.findViewById(R.id.textView1);
        textView1.setText(activity.getString(R.string.SelectCalendar));
        textView1.setTextColor(Settings.getDefaultTextColor());
        textView1.setTypeface(ViewUtils.getRobotoMedium(activity));

        View scrollView1 = dialogView.findViewById(R.id.scrollView1);
        TaskListBuilder.applyHalfHeight(activity, scrollView1, density);

        ViewGroup llContainer = (ViewGroup) dialogView.findViewById(R.id.llContainer);
        CalendarListController calendarListController = new CalendarListController(activity, prefs, listener, source);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        calendarListController.showWritableCalendars(dialog, llContainer);

        dialog.setContentView(dialogView);

        dialog.show();
    }
}
