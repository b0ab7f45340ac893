/*
 * Builds the "More" screen: a column of menu buttons that open other screens, guard an app
 * password, and wipe whole categories of user data. onCreate opens the database and builds the
 * settings and access-gate objects that every later step reads, then lays out margins and the
 * header. onResume rebuilds the buttons each time the screen returns, so their listeners always
 * use the current field values. Each reset asks twice through a PosNegDialog, calls itself with
 * step 2 to do the deletion, and may then offer to delete the same data from the cloud. Password
 * handling runs through checkPasswordOrSet, verifyPassword, showPasswordMenu and promptNewPassword
 * in that order.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Cloud.pushCloudDelete;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.SideActivities.About;
import com.selnevik.egoTimer.SideActivities.ImportExport;
import com.selnevik.egoTimerPlus.R;

import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import app.dialog.ItemsDialog;
import app.dialog.PasswordDialog;
import app.dialog.PosNegDialog;

import app.feature.FeatureFlag;
import app.callback.Callback;
import calendar.CalendarStore;

public class More extends Activity {

    /**
     * Button widths in dp and text sizes in sp used by sizeButton; compact layout takes the "wide"
     * pair, the normal layout the "narrow" pair.
     */
    public static int narrowWidth = 200;
    public static int narrowTextSize = 14;
    public static int wideWidth = 300;
    public static int wideTextSize = 18;


    /**
     * Opened in onCreate before AppSettings and AppController are built, since both are given this
     * instance.
     */
    EgoTimerDatabase database;
    AppSettings preferences;
    AppController accessGate;
    int defaultBackground;
    int pressedBackground;
    int touchColor;
    int screenWidth;
    int textColor;

    /**
     * Screen density cached in onCreate and used by dpToPx to turn the tablet margins into pixels.
     */
    private float displayDensity;
    /**
     * Set to true only by applyTabletMargins, which runs in onCreate before onResume calls
     * setupButtons, so sizeButton already sees the final value.
     */
    boolean compactLayout = false;

    private int pendingFlag = 0;

    /**
     * Walks every Google calendar row from the database and writes the same fixed sync time to
     * each, the value confirmCloudDelete also writes to the preferences. The cursor is read until
     * isAfterLast and then closed.
     */
    private void clearGoogleIds() {
        Cursor cursor = database.getGoogleCalendars();
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndex("googleID"));
            database.updateGoogleCalendarSync(id, "2010-01-01 00:00:00");
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Clears the goal ids stored on tasks once the goals themselves have been removed.
     */
    private void resetGoalSpans() {
        database.clearTaskGoalIds();
    }

    /**
     * Same pattern as clearGoogleIds, applied to each selected tasks account, keyed by its title
     * column.
     */
    private void clearTaskTitles() {
        Cursor cursor = database.getSelectedTaskAccounts();
        while (!cursor.isAfterLast()) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            database.updateGoogleTasksAccountSync(title, "2010-01-01 00:00:00");
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Unlike the other buttons, About is not passed to sizeButton, so it keeps the width and text
     * size from the layout.
     */
    private void setupAboutButton() {
        final TextView btnAbout = (TextView) findViewById(R.id.btnAbout);

        btnAbout.setBackgroundResource(pressedBackground);
        btnAbout.setTextColor(textColor);
        btnAbout.setOnTouchListener(
                new TouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object p) {
                        openAbout();
                    }
                }, pressedBackground, touchColor));
    }

    private void setupBackupButton() {
        TextView btn = (TextView) findViewById(R.id.btnBackup);
        btn.setBackgroundResource(pressedBackground);
        btn.setTextColor(textColor);
        btn.setOnTouchListener(
                new TouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object p) {
                        DateTimeUtils.logMessage("ON CLICK BACKUP");

                    // The feature opens only when the access gate reports no monetization for it;
                    // otherwise the freemium screen is shown.
                    if (!accessGate.shouldMonetize(FeatureFlag.BACKUP)) {
                        openBackups();
                    } else {
                        accessGate.openFreemium();
                    }
                    }
                }, pressedBackground, touchColor));
        sizeButton(btn);

    }


    private void setupExportButton() {
        final TextView btnExport = (TextView) findViewById(R.id.btnExport);

        btnExport.setBackgroundResource(pressedBackground);
        btnExport.setTextColor(textColor);
        btnExport.setOnTouchListener(
                new TouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object p) {
                        openImportExport();
                    }
                }, pressedBackground, touchColor));
        sizeButton(btnExport);

    }

    private void setupFeedbackButton() {
        final TextView btnFeedback = (TextView) findViewById(R.id.btnFeedback);

        btnFeedback.setBackgroundResource(pressedBackground);
        btnFeedback.setTextColor(textColor);
        btnFeedback.setOnTouchListener(
                new TouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object p) {
                        openFeedback();
                    }
                }, pressedBackground, touchColor));
        sizeButton(btnFeedback);

    }

    /**
     * My Life uses defaultBackground both as its resting and its touch-release background, while
     * the simpler buttons use pressedBackground.
     */
    private void setupMyLifeButton() {
        TextView btnMyLife = (TextView) findViewById(R.id.btnMyLife);

        btnMyLife.setBackgroundResource(defaultBackground);
        btnMyLife.setTextColor(textColor);
        btnMyLife.setOnTouchListener(
                new TouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object p) {
                        if (!accessGate.shouldMonetize(FeatureFlag.MY_LIFE)) {
                            openMyLife();
                        } else {
                            accessGate.openFreemium();
                        }
                    }
                }, defaultBackground, touchColor));
        sizeButton(btnMyLife);
    }

    /**
     * Sets width and text size together. For example, with compactLayout true the button gets 300
     * dp turned into pixels and 18 sp text; otherwise 200 dp and 14 sp.
     */
    private void sizeButton(TextView button) {
        // Assumes the button sits inside a LinearLayout; the cast fails for any other parent.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
        int buttonSize;
        if (compactLayout) {
            layoutParams.width = ViewUtils.dpToPx(this, wideWidth);
            buttonSize = wideTextSize;
        } else {
            layoutParams.width = ViewUtils.dpToPx(this, narrowWidth);
            buttonSize = narrowTextSize;
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonSize);
        button.setLayoutParams(layoutParams);
    }

    private void hideSocialIcons() {
        ImageView imgGooglePlus = (ImageView) findViewById(R.id.imgGooglePlus);
        ImageView imgFacebook = (ImageView) findViewById(R.id.imgFacebook);

        imgGooglePlus.setVisibility(View.GONE);
        imgFacebook.setVisibility(View.GONE);
    }

    /**
     * Runs only when the settings mark the device as a tablet. It then switches to the compact
     * sizing and adds equal left and right margins to the header and the content holder: 160 dp
     * when DeviceUtils also detects a tablet, 50 dp otherwise.
     */
    private void applyTabletMargins() {
        if (preferences.isTablet()) {
            compactLayout = true;
            DeviceUtils deviceUtils = new DeviceUtils(this);
            int margin = 50;
            if (deviceUtils.isTablet()) {
                margin = 160;
            }

            // Converted after the choice, so for example 160 dp at density 1.5 becomes 240 px.
            margin = dpToPx(margin);

            View header = findViewById(R.id.header);
            View holder = findViewById(R.id.llMoreHolder);
            LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) header
                    .getLayoutParams();
            LinearLayout.LayoutParams holderParams = (LinearLayout.LayoutParams) holder
                    .getLayoutParams();
            headerParams.leftMargin = margin;
            holderParams.leftMargin = margin;
            headerParams.rightMargin = margin;
            holderParams.rightMargin = margin;
            // The changed params are set back on the views so that the new margins are applied.
            header.setLayoutParams(headerParams);
            holder.setLayoutParams(holderParams);

        }
    }

    /**
     * Stores the new password through the settings and confirms it with a short toast near the
     * bottom of the screen.
     */
    private void savePassword(final String pwd) {
        preferences.setAppPassword(pwd);
        Toast toast = Toast.makeText(More.this, getString(R.string.PasswordSet),
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 30);
        toast.show();
    }

    private void openAbout() {
        Intent intent = new Intent(this, About.class);
        startActivity(intent);

    }

    /**
     * Shown only after the current password has been entered correctly. The chosen index is mapped
     * back to its label, and the label decides the action.
     */
    private void showPasswordMenu() {
        final String[] options = {
                getString(R.string.ChangePassword),
                getString(R.string.DeletePassword)};

        final ItemsDialog dialog = new ItemsDialog(this);
        Callback onClick = new Callback() {
            @Override
            public void call(Object p) {
                Integer index = (Integer) p;
                if (options[index].equals(getString(R.string.ChangePassword))) {
                    promptNewPassword();
                } else if (options[index].equals(getString(R.string.DeletePassword))) {
                    clearPassword();
                }
                dialog.dismiss();
            }
        };

        dialog.create(null, options, onClick).show();
    }

    /**
     * Takes the two typed values from the dialog. If both are non-empty and equal, the password is
     * saved and the dialog closes. If they differ, the inputs are cleared and the dialog stays
     * open. If either is empty, nothing happens.
     */
    private void promptNewPassword() {
        final PasswordDialog dialog = new PasswordDialog(this, screenWidth);
        String questionLabel = getString(R.string.EnterPassword);
        String repeatLabel = getString(R.string.EnterPasswordAgain);

        Callback onClick = new Callback() {
            @Override
            public void call(Object p) {
                String[] vals = (String[]) p;
                String password = vals[0];
                String passwordRepeat = vals[1];
                if (DateTimeUtils.isNotEmpty(password) && DateTimeUtils.isNotEmpty(passwordRepeat)) {
                    if (password.equals(passwordRepeat)) {
                        savePassword(password);
                        dialog.closeDialog();
                    } else {
                        dialog.clearInputs();
                    }
                }
            }
        };

        dialog.showDialog(questionLabel, repeatLabel, onClick, null);
        dialog.show();
    }

    /**
     * A non-empty entry always closes the dialog: a match opens the password menu, and a mismatch
     * shows a toast. An empty entry leaves the dialog open.
     */
    private void verifyPassword() {
        final PasswordDialog dialog = new PasswordDialog(this, screenWidth);
        String questionLabel = getString(R.string.PleaseEnterPassword);
        Callback onClick = new Callback() {
            @Override
            public void call(Object p) {
                String[] vals = (String[]) p;
                String providedPassword = vals[0];
                if (DateTimeUtils.isNotEmpty(providedPassword)) {
                    if (preferences.isAppPasswordMatch(providedPassword)) {
                        showPasswordMenu();
                    } else {
                        Toast.makeText(More.this,
                                getString(R.string.WrongPassword),
                                Toast.LENGTH_SHORT).show();
                    }
                    dialog.closeDialog();
                }
            }
        };

        dialog.showDialog(questionLabel, null, onClick, null);
        dialog.show();

    }

    /**
     * Opens the first of the two confirmations for the chosen category. The picked index is
     * matched against the translated labels to choose which reset to start.
     */
    private void showResetMenu() {
        final String[] options = {getString(R.string.Tasks),
                getString(R.string.Appointments), getString(R.string.Goals),
                getString(R.string.Notes),
                getString(R.string.Diary)};

        final ItemsDialog dialog = new ItemsDialog(this);
        Callback onClick = new Callback() {
            @Override
            public void call(Object p) {
                Integer index = (Integer) p;
                if (options[index].equals(getString(R.string.Tasks))) {
                    resetTasks(1);
                } else if (options[index].equals(getString(R.string.Appointments))) {
                    resetAppointments(1);
                } else if (options[index].equals(getString(R.string.Goals))) {
                    resetGoals(1);
                } else if (options[index].equals(getString(R.string.Notes))) {
                    resetNotes(1);
                } else if (options[index].equals(getString(R.string.Diary))) {
                    resetDiary(1);
                }
                dialog.dismiss();
            }
        };

        dialog.create(getString(R.string.Reset), options, onClick).show();

    }

    /**
     * Two-step confirmation. Step 1 shows the warning, and Yes re-enters with step 2, which shows
     * the same warning again. Only Yes at step 2 deletes the data. Any other step value only
     * dismisses the dialog.
     */
    private void resetDiary(final int step) {
        final PosNegDialog dialog = new PosNegDialog(this, DateTimeUtils.getScreenWidth(this));
        String question;
        question = getString(R.string.Confirm_RESET_DIARY);
        question += " " + getString(R.string.ThisCannotBeUndone);

        Callback onYes = new Callback() {
            @Override
            public void call(Object p) {
                dialog.dismiss();
                if (step == 1) {
                    resetDiary(2);
                } else if (step == 2) {
                    // Runs on the UI thread. When cloud auto-sync is on, the cloud-delete prompt
                    // follows for the NOTES table.
                    resetDiaryData();
                    if (preferences.isAutoSyncCloud()) {
                        confirmCloudDelete(CloudSync.SyncTable.NOTES);
                    }
                }
            }
        };

        Callback onNo = new Callback() {
            @Override
            public void call(Object p) {
                dialog.dismiss();
            }
        };

        dialog.create(null, question, onYes, onNo);
        dialog.show();

    }

    /**
     * A null or empty stored password counts as no password, so the user is sent straight to
     * choosing one.
     */
    private void checkPasswordOrSet() {
        if ((preferences.getAppPassword() != null)
                && (preferences.getAppPassword().length() > 0)) {
            verifyPassword();
        } else {
            promptNewPassword();
        }
    }

    private void openImportExport() {
        Intent intent = new Intent(this, ImportExport.class);
        startActivity(intent);
    }

    private void openBackups() {
        Intent intent = new Intent(this, Backups.class);
        startActivity(intent);
    }

    private void openMyLife() {
        Intent intent = new Intent(this, myLife.class);
        startActivity(intent);
    }

    /**
     * Called from onResume, so the listeners and sizes are applied again every time the screen
     * returns to the foreground.
     */
    private void setupButtons() {
        setupMyLifeButton();
        setupBackupButton();
        setupExportButton();
        setupResetButton();
        setupPasswordButton();
        setupFeedbackButton();
        hideSocialIcons();
        setupAboutButton();
    }

    // DB
    private void deleteAllAppointments() {

        // Chooses the deletion path from the settings: with the calendar provider, events are
        // removed from the device calendar; otherwise the app's own repeating data is removed and
        // the Google calendar sync times are reset.
        if (preferences.isUseCalendarProvider()) {
            deleteAppointmentsLocal();
        } else {

            deleteRepeatingData();
            clearGoogleIds();
        }

        // Runs on both paths, after the branch.
        database.markAllAssignedTimeDeletedForever();

    }

    private void clearPassword() {
        preferences.setAppPassword("");
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 50 dp at density
     * 2.0 gives 100.5, which becomes 100 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * displayDensity + 0.5f);
    }

    /**
     * Removes the notes, contacts, attachments and locations attached to one kind of record; the
     * argument is a type string such as "tasks" or "goals", not a real table name.
     */
    private void deleteFromTables(String tableName) {
        database.deleteNoteForever(tableName);
        database.deleteContactForever(tableName);
        database.deleteAttachmentsByType(tableName);
        database.markLocationDeletedForever(tableName);
    }

    // Navigation
    public void setupHeader() { // go back
        // The header's back action finishes this activity.
        Callback onClick = new Callback() {

            @Override
            public void call(Object p) {
                More.this.closeActivity();
            }
        };

        String title = getString(R.string.More);
        HeaderStyler.setupTitle(this, title, onClick);

    }

    // Setup Password button
    public void setupPasswordButton() {
        // Uses the longer TouchFeedbackListener constructor with the default slop, unlike the
        // simpler buttons.
        TextView button = (TextView) findViewById(R.id.btnPassword);
        button.setBackgroundResource(defaultBackground);
        button.setTextColor(textColor);

        button.setOnTouchListener(
                new TouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object p) {
                        if (!accessGate.shouldMonetize(FeatureFlag.PASSWORD)) {
                            checkPasswordOrSet();
                        } else {
                            accessGate.openFreemium();
                        }
                    }
                }, null, defaultBackground, touchColor, TouchFeedbackListener.defaultSlop));
        sizeButton(button);
    }

    /**
     * Gated like the password button; when allowed it opens the category menu.
     */
    public void setupResetButton() {

        TextView button = (TextView) findViewById(R.id.btnReset);
        button.setBackgroundResource(defaultBackground);
        button.setTextColor(textColor);

        button.setOnTouchListener(
                new TouchFeedbackListener(new Callback() {
                    @Override
                    public void call(Object p) {
                        if (!accessGate.shouldMonetize(FeatureFlag.RESET)) {
                            showResetMenu();
                        } else {
                            accessGate.openFreemium();
                        }
                    }
                }, null, defaultBackground, touchColor, TouchFeedbackListener.defaultSlop));
        sizeButton(button);
    }

    // Cloud
    public void confirmCloudDelete(final CloudSync.SyncTable table) {

        // Offers to delete the just-reset category from the cloud as well. The dialog must be
        // created on the main thread, so calls from another thread are posted with runOnUiThread.
        final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
        final String question = getString(R.string.QuestionDeleteDataOnCloud);

        final Callback onClickYes = new Callback() {
            @Override
            public void call(Object p) {
                // requestCloudDelete sends nothing unless cloud auto-sync is on.
                requestCloudDelete(table);

                // For appointments, cloud sync is switched off and both the calendar and cloud
                // sync times are reset. For tasks, only the cloud sync time is reset. Other tables
                // only send the delete request.
                if (table == CloudSync.SyncTable.APPOINTMENTS) {
                    preferences.setSyncEnabled(AppSettings.SyncType.Cloud, false);
                    preferences.setLastGoogleCalendarSync("2010-01-01 00:00:00");
                    preferences.setLastCloudSync("2010-01-01 00:00:00");
                } else if (table == CloudSync.SyncTable.TASKS) {
                    preferences.setSyncEnabled(AppSettings.SyncType.Cloud, false);
                    preferences.setLastCloudSync("2010-01-01 00:00:00");
                }

                dialog.dismiss();

            }
        };

        final Callback onClickNo = new Callback() {
            @Override
            public void call(Object p) {
                dialog.dismiss();
            }
        };

        // Compares loopers to tell whether the current thread is the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dialog.create((String) null, question, onClickYes, onClickNo);
            dialog.show();
        } else {
            try {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.create((String) null, question, onClickYes, onClickNo);
                        dialog.show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same two-step confirmation as resetDiary. At step 2 the deletion runs on a new thread,
     * because deleteAllAppointments may go through every calendar event. The completion toast is
     * posted back to the UI thread.
     */
    public void resetAppointments(final int step) {

        final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
        String question = getString(R.string.Confirm_RESET_APPOINTMENTS);
        question += " " + getString(R.string.ThisCannotBeUndone);

        final Callback onClickYes = new Callback() {
            @Override
            public void call(Object p) {
                dialog.dismiss();
                if (step == 1) {
                    resetAppointments(2);
                } else if (step == 2) {

                    Thread backup = new Thread(new Runnable() {
                                public void run() {
                                    deleteAllAppointments();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(
                                                    More.this,
                                                    getString(R.string.DeletionComplete),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                    backup.start();

                }
            }
        };

        final Callback onClickNo = new Callback() {
            @Override
            public void call(Object p) {
                dialog.dismiss();
            }
        };

        dialog.create(null, question, onClickYes, onClickNo);
        dialog.show();

    }

    public void resetGoals(final int step) {

        final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
        String question = getString(R.string.Confirm_RESET_GOALS);
        question += " " + getString(R.string.ThisCannotBeUndone);

        final Callback onClickYes = new Callback() {
            @Override
            public void call(Object p) {
                dialog.dismiss();
                if (step == 1) {
                    resetGoals(2);
                } else if (step == 2) {
                    // Goals are marked deleted first; then the goal ids stored on tasks are
                    // cleared.
                    resetGoalData();
                    resetGoalSpans();
                    if (preferences.isAutoSyncCloud()) {
                        confirmCloudDelete(CloudSync.SyncTable.GOALS);
                    }
                }
            }
        };

        final Callback onClickNo = new Callback() {
            @Override
            public void call(Object p) {
                dialog.dismiss();
            }
        };

        dialog.create(null, question, onClickYes, onClickNo);
        dialog.show();

    }

    public void resetNotes(final int step) {

        final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
        String question = getString(R.string.Confirm_RESET_NOTES);
        question += " " + getString(R.string.ThisCannotBeUndone);
        final Callback onClickYes = new Callback() {
            @Override
            public void call(Object p) {
                dialog.dismiss();
                if (step == 1) {
                    resetNotes(2);
                } else if (step == 2) {
                    resetNoteData();
                    if (preferences.isAutoSyncCloud()) {
                        confirmCloudDelete(CloudSync.SyncTable.NOTES);
                    }
                }
            }
        };

        final Callback onClickNo = new Callback() {
            @Override
            public void call(Object p) {
                dialog.dismiss();
            }
        };

        dialog.create(null, question, onClickYes, onClickNo);
        dialog.show();

    }

    public void resetTasks(final int step) {

        final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
        String question = getString(R.string.Confirm_RESET_TASKS);
        question += " " + getString(R.string.ThisCannotBeUndone);
        final Callback onClickYes = new Callback() {
            @Override
            public void call(Object p) {
                dialog.dismiss();
                if (step == 1) {
                    resetTasks(2);
                } else if (step == 2) {
                    // Deletes the task data and then resets each selected tasks account's sync
                    // time before the optional cloud prompt.
                    resetTaskData();
                    clearTaskTitles();

                    if (preferences.isAutoSyncCloud()) {
                        confirmCloudDelete(CloudSync.SyncTable.TASKS);
                    }
                }
            }
        };

        final Callback onClickNo = new Callback() {
            @Override
            public void call(Object p) {
                dialog.dismiss();
            }
        };

        dialog.create(null, question, onClickYes, onClickNo);
        dialog.show();

    }

    public void openFeedback() {
        Intent intent = new Intent(this, Feedback.class);
        startActivity(intent);

    }

    // Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new EgoTimerDatabase(this);
        database.open();
        preferences = new AppSettings(this, database);
        accessGate = new AppController(this, database, preferences);
        // Orientation is applied before setContentView, using the value read from the settings.
        setRequestedOrientation(preferences.getOrientationCode());
        defaultBackground = R.drawable.bg_shape_app_alpha5strong;
        // Both fields end up holding the same alpha background from EditViewHelper.
        pressedBackground = defaultBackground = EditViewHelper.getAlphaBackground();
        touchColor = EditViewHelper.getSelectorBackground();
        textColor = EditViewHelper.getGreyOrWhite();

        displayDensity = getResources().getDisplayMetrics().density;

        // The layout must be inflated before applyTabletMargins and setupHeader look up their
        // views.
        setContentView(R.layout.more);

        applyTabletMargins();
        setupHeader();
        screenWidth = ViewUtils.getWindowWidth(this);
        findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground());
        pendingFlag = 0;

        if (accessGate.isFeatureEnabled(0)) {
            DeviceUtils deviceUtils = new DeviceUtils(this);
            if (deviceUtils.isOnline()) {
                accessGate.pushCloudProduct("1", this);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Same fade animation on leaving and returning to the screen.
        this.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        setupButtons();
    }

    /**
     * Used when appointments live in the device calendar. Each event id from the cursor is parsed
     * to a long and deleted through CalendarStore. When appointments are linked to goals, the goal
     * parent for that id is marked deleted too. A null cursor skips the loop, but the local tables
     * below are still cleared.
     */
    public void deleteAppointmentsLocal() {
        final String eventId = "_id";
        final CalendarStore contentResolver = new CalendarStore(this);
        Cursor cursor = contentResolver.getCalendarCursor();
        if (cursor != null) {
            int eventIDInt = cursor.getColumnIndex(eventId);
            while (!cursor.isAfterLast()) {
                String id = cursor.getString(eventIDInt);
                String lastEventId = id;
                long calId = DateTimeUtils.parseLongOrZero(id);
                contentResolver.deleteEvent(calId);
                if (preferences.isLinkAppointmentsToGoals()) {
                    database.markGoalParentDeleted(lastEventId);
                }

                cursor.moveToNext();
            }

            cursor.close();
        }

        // Clears the local tables that hold data for calendar-provider events, then the notes and
        // attachments stored under the appointment account type.
        database.deleteTable("taskevents");
        database.deleteTable("reminders");
        database.deleteTable("deleted_instances_calendar_provider");
        database.deleteTable("goal_parents_app_cp");

        String table = EditAppointment.ACCOUNT_TABLE_TYPE;

        deleteFromTables(table);

        accessGate.createTestEvent();

    }

    /**
     * Used when appointments are kept in the app's database instead of the calendar provider. The
     * database is opened first, because this can run on the background thread started by
     * resetAppointments.
     */
    public void deleteRepeatingData() {
        database.open();

        database.deleteTable("deletedrepeats");
        database.deleteTable("repeating_appointments");
        database.deleteTable("reminders");

        database.markAllAppointmentsDeletedForever();
        database.deleteRepeatingAppointments();
    }

    /**
     * Also clears the diary password, since the notes it protected are gone.
     */
    public void resetDiaryData() {
        database.open();
        database.deleteDiaryNotes();
        preferences.setPasswordDiary("");
        String table = "type_diary";

        deleteFromTables(table);
        Toast.makeText(More.this, getString(R.string.DeletionComplete),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes goals together with their assigned times and spans before clearing what is attached
     * to the "goals" type.
     */
    public void resetGoalData() {
        database.open();
        database.markGoalsDeleted();
        database.deleteTable("assignedtime");
        database.deleteTable("goal_spans");
        String table = "goals";

        deleteFromTables(table);
        Toast.makeText(More.this, getString(R.string.DeletionComplete),
                Toast.LENGTH_SHORT).show();
    }

    public void resetNoteData() {
        database.open();
        database.markNotesDeleted();

        String table = "notes";

        deleteFromTables(table);
        Toast.makeText(More.this, getString(R.string.DeletionComplete),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks tasks deleted and removes subtasks, task events and timer alarms before clearing what
     * is attached to the "tasks" type.
     */
    public void resetTaskData() {
        database.open();
        database.markTasksDeleted();
        database.deleteTable("subtasks");
        database.deleteTable("taskevents");
        database.deleteTable("timeralarms");

        String table = "tasks";

        deleteFromTables(table);
        database.markTasksDeleted();
        Toast.makeText(More.this, getString(R.string.DeletionComplete),
                Toast.LENGTH_SHORT).show();

    }

    public void closeActivity() {
        finish();
    }

    /**
     * Does nothing unless cloud auto-sync is on. Otherwise it starts pushCloudDelete with the
     * table name and an "ALL" flag set to "true".
     */
    public void requestCloudDelete(CloudSync.SyncTable table) {
        if (preferences.isAutoSyncCloud()) {

            Intent intent = new Intent(this, pushCloudDelete.class);
            intent.putExtra("SyncType", table.toString());
            intent.putExtra("ALL", "true");
            pushCloudDelete.start(this, intent);
        }
    }

}
