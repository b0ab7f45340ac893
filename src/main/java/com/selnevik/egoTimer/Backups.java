/*
 * Lists database backups and lets the user create, restore and delete them. onResume calls
 * refreshOrFinish, which either closes the screen for gated users or rebuilds the list from files
 * in the app's external isoTimer/Backups folder, matched against recorded backup rows. Backups run
 * off the UI thread and report back through runOnUiThread, which dismisses the progress dialog and
 * shows a toast; with a document picker, a named copy is also written to a document the user
 * chooses. Restores come from a listed file or a picked document, each confirmed twice, and a
 * successful restore reopens the database, resets sync state and rebuilds the shared helpers.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.backup.BackupManager;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import ui.ViewStyler;
import app.ui.ViewUtils;
import app.dialog.PosNegDialog;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.PermissionHelper;

import com.selnevik.egoTimer.Cloud.CloudSync;
import listener.ChoiceListener;
import com.selnevik.egoTimerPlus.R;

import app.feature.FeatureFlag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Backups extends Activity {

    /**
     * Request codes that let onActivityResult tell an opened restore document from a newly created
     * backup document.
     */
    private final static int SAF_REQUEST_CODE_BACKUP = 192;
    private final static int SAF_REQUEST_CODE_BACKUP_CREATE = 193;
    /**
     * Shown while a file restore runs; it stays null until the first file restore starts, which
     * showRestoreResult checks for.
     */
    ProgressDialog restoreProgress = null;
    private ProgressDialog backupProgress = null;
    EgoTimerDatabase db;
    AppController prefs;
    /**
     * The last toast shown here, cancelled before a new one replaces it so messages don't queue
     * up.
     */
    Toast toast;
    AppSettings settings;
    LayoutInflater inflater;
    BackupManager backupManager;
    /**
     * Color for backup row labels; set in onCreate, before onResume builds any rows.
     */
    int textColor;

    /**
     * Returns true only when the database file named data exists and importDatabase returns
     * without throwing. A missing database file gives false without touching toPathName, and any
     * exception is printed and also gives false.
     */
    private boolean copyDatabaseTo(String toPathName) {
        boolean result = false;
        try {
            File dbFile = getDatabasePath("data");
            if (dbFile != null && dbFile.exists()) {
                File newFile = new File(toPathName);
                backupManager.importDatabase(Backups.this, newFile);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Runs on the UI thread from the restore dialog. The stream is closed in the finally block
     * whether restoreDatabase succeeds, fails or throws, so it can't be reused afterwards.
     */
    private void restoreFromStream(InputStream get) {
        DateTimeUtils.logMessage("restoreBackupFromSAF");

        boolean success = false;
        try {
            success = backupManager.restoreDatabase(this, get);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (get != null) {
                    get.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Toast resultToast;
        if (!success) {
            resultToast = Toast.makeText(this, "Backup Error", Toast.LENGTH_SHORT);
        } else {
            resultToast = Toast.makeText(this, this.getString(R.string.RestoreSuccessful), Toast.LENGTH_SHORT);
            // Kept as the current toast so a later message can cancel it.
            toast = resultToast;
            // The database is reopened and given its cloud columns before resetAfterRestore,
            // because that step writes to the tables through db.
            db.open();
            db.ensureCloudColumns();
            resetAfterRestore();
        }
        resultToast.show();
    }

    /**
     * Calls clearTables on the restored data, changes cloud sync settings, recreates the database,
     * then swaps in new helpers and refreshes the list.
     */
    private void resetAfterRestore() {
        clearTables();

        final String firstDate = "2010-01-01 00:00:00";
        // Only users with automatic cloud sync get cloud sync switched off and their last-sync
        // time set to the fixed firstDate; everyone else keeps their settings.
        if (settings.isAutoSyncCloud()) {
            settings.setSyncEnabled(AppSettings.SyncType.Cloud, false);
            settings.setLastCloudSync(firstDate);
        }

        db.recreateDatabase();
        // The controller's store and the backup manager held the connection that the restore closed.
        prefs = new AppController(this);
        backupManager = new BackupManager(this);

        refreshOrFinish();
    }

    /**
     * The restore-from-document button is made visible and given a touch handler only when the
     * device supports the document picker.
     */
    private void initButtons() {
        int alphaBck = ViewStyler.getAlphaBackground();
        int botBck = ViewStyler.getSelectorBackground();

        TextView txtCreateBackup = (TextView) findViewById(R.id.txtCreateBackup);
        ViewStyler.styleTextViewAlt(txtCreateBackup);
        txtCreateBackup.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
            @Override
            public void onChoice(Object o) {
                startBackup();
            }
        }, alphaBck, botBck));

        TextView txtOpenRestoreBackup = (TextView) findViewById(R.id.txtOpenRestoreBackup);
        ViewStyler.styleTextViewAlt(txtOpenRestoreBackup);
        if (DeviceUtils.isDocumentPickerSupported()) {
            txtOpenRestoreBackup.setVisibility(View.VISIBLE);
            txtOpenRestoreBackup.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
                @Override
                public void onChoice(Object o) {
                    openRestoreDocument();
                }
            }, alphaBck, botBck));
        }
    }

    /**
     * When the BACKUPS feature is gated for this user, the upgrade screen opens and this activity
     * finishes instead of building the list. It runs on resume and after a successful backup,
     * delete or restore.
     */
    private void refreshOrFinish() {
        if (!prefs.shouldMonetize(FeatureFlag.BACKUPS)) {
            populateBackupList();
        } else {
            prefs.openFreemium();
            finish();
        }

    }

    /**
     * Calls touchAllRows on each sync table except the events and calendars tables, which are
     * skipped by name.
     */
    private void clearTables() {
        CloudSync.SyncTable[] arrayOfSyncTable = CloudSync.SyncTable.values();
        for (CloudSync.SyncTable t: arrayOfSyncTable) {
            String table = CloudSync.tableName(t);

            if (!table.equals("isotimer_events") && !table.equals("isotimer_calendars")) {
                db.touchAllRows(table);
            }
        }

    }

    /**
     * With a document picker, two things start at once: the create-document screen for a named
     * copy and the background backup into the app's own folder. Without a picker, only the
     * background backup runs.
     */
    private void startBackup() {

        if (DeviceUtils.isDocumentPickerSupported()) {

            // Builds isoTimer_Backup__ followed by the year, an underscore, the month name from
            // getMonthName, the dd day, an underscore and HH_mm_ss. createBackupItemView later
            // strips the doubled underscore.
            String mFallBackDbName = "isoTimer_Backup_";
            mFallBackDbName += "_";
            mFallBackDbName += DateTimeUtils.formatCurrentDate("yyyy", false);
            mFallBackDbName += "_";
            mFallBackDbName += prefs.getMonthName(DateTimeUtils.getCalendarField(Calendar.MONTH, false), false);
            mFallBackDbName += DateTimeUtils.formatCurrentDate("dd", false);
            mFallBackDbName += "_";
            mFallBackDbName += DateTimeUtils.formatCurrentDate("HH_mm_ss", false);

            createBackupDocument(mFallBackDbName);
        }

        String str = this.getString(R.string.BackupRunning);
        backupProgress = new ProgressDialog(this);
        backupProgress.setMessage(str);
        backupProgress.show();

        // runBackupTask posts its result back to the UI thread, where showBackupResult dismisses
        // this dialog.
        DateTimeUtils.runInBackground(Backups.this::runBackupTask);
    }

    /**
     * Any file type may be picked; the chosen document comes back in onActivityResult under
     * SAF_REQUEST_CODE_BACKUP.
     */
    private void openRestoreDocument() {
        DateTimeUtils.logMessage("OpenBackupFromSAF");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        startActivityForResult(intent, SAF_REQUEST_CODE_BACKUP);
    }

    private void exit() {
        finish();
    }

    /**
     * Runs on a background thread for file restores. It calls createBackup(true) first, then
     * imports the chosen file with copyDatabaseTo, and hands the result to onRestoreFinished on
     * the UI thread.
     */
    private void runBackup(String toPathName) {
        backupManager.createBackup(true);

        boolean success = copyDatabaseTo(toPathName);
        runOnUiThread(() -> onRestoreFinished(success));
    }

    /**
     * Runs on the UI thread after the user has named the document. Only an IOException from
     * opening or exporting is reported with a toast.
     */
    private void writeBackupToUri(Uri uri) {
        try {
            final OutputStream stream = getContentResolver().openOutputStream(uri);
            backupManager.exportDatabase(stream);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, this.getString(R.string.BackupFailed), Toast.LENGTH_SHORT).show();
        }
    }

    private void restoreFromPath(String aFullFileName) {
        String str = this.getString(R.string.BackupRunning);
        restoreProgress = new ProgressDialog(this);
        restoreProgress.setMessage(str);
        restoreProgress.show();

        // An empty path returns here, before any background work starts.
        if (!DateTimeUtils.isNotEmpty(aFullFileName)) return;

        DateTimeUtils.runInBackground(() -> runRestore(aFullFileName));
    }

    private void createBackupDocument(String aFileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, aFileName);

        startActivityForResult(intent, SAF_REQUEST_CODE_BACKUP_CREATE);
    }

    /**
     * The database record is removed only if the file was deleted. If deleteFile fails, nothing
     * changes and no message is shown.
     */
    private void deleteBackup(String id, String path) {

        boolean done = backupManager.deleteFile(path);
        if (done) {
            db.deleteBackup(id);

            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, this.getString(R.string.FileDeleted), Toast.LENGTH_SHORT);
            toast.show();

            refreshOrFinish();
        }
    }

    /**
     * Strips the isoTimer_Backup_ or egoTimer_Backup_ prefix for the label, so isoTimer_Backup__X
     * becomes _X. Tapping the label asks twice before restoring, and the delete control asks once.
     * id is empty for files that have no database record.
     */
    private View createBackupItemView(String id, String fileName, String path) {
        View v = inflater.inflate(R.layout.list_item_task, null);
        TextView btn = (TextView) v.findViewById(R.id.listField1);
        View btn2 = v.findViewById(R.id.btnDel);

        String prefix = "isoTimer_Backup_";
        if (!fileName.startsWith(prefix)) {

            prefix = "egoTimer_Backup_";
            if (fileName.startsWith(prefix)) {

                fileName = fileName.replace(prefix, "");
            }
        } else {
            fileName = fileName.replace(prefix, "");
        }

        // Removes the extra underscore that startBackup puts after the prefix, turning _X into X.
        if (fileName.charAt(0) == '_') {
            fileName = fileName.substring(1);
        }
        btn.setText(fileName);
        btn.setTextColor(textColor);

        // A final copy, because fileName is reassigned above and so can't be captured by the
        // listeners.
        final String fileName2 = fileName;

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                confirmRestore(fileName2, path, true);
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                confirmDelete(id, fileName2, path);
            }
        });
        return v;
    }

    private void onBackupFinished(boolean success) {
        showBackupResult(success);
    }

    /**
     * Runs createBackup(false) off the UI thread, then hands the result to showBackupResult
     * through runOnUiThread, since dialogs and toasts must be touched on the UI thread.
     */
    private void runBackupTask() {
        //RUN in background
        boolean success = backupManager.createBackup(false);
        runOnUiThread(() -> onBackupFinished(success));
    }

    private void onRestoreFinished(boolean b) {
        showRestoreResult(b);
    }

    /**
     * File restores go through runBackup, which imports the chosen path.
     */
    private void runRestore(String aFullFileName) {
        runBackup(aFullFileName);
    }

    /**
     * Builds the list in two passes. The first pass goes through the recorded backups in cursor
     * order and adds each file whose absolute path equals the record's path, tagged with the
     * record id. The second pass adds each remaining file whose name starts with either backup
     * prefix, with an empty id; other files are left out.
     */
    private void populateBackupList() {
        ViewGroup parent = (ViewGroup) findViewById(R.id.llHolder);
        parent.removeAllViews();
        List<File> vFiles = new ArrayList<File>();

        File path = getExternalFilesDir(null);
        String fullPath = new File(path, "/isoTimer/Backups/").toString();
        File directory = new File(fullPath);

        File[] files = directory.listFiles();

        // A missing or unreadable folder leaves the list empty, and the database is not queried.
        if (files == null) {
            return;
        }

        Cursor c = db.getBackups();
        if (c != null) {
            while (!c.isAfterLast()) {
                String id = c.getString((c.getColumnIndex("_id")));
                String txt = c.getString((c.getColumnIndex("path")));

                for (File f : files) {
                    String fname = f.getName();
                    String fullFileName = f.getAbsolutePath();

                    if (fullFileName.equals(txt)) {
                        View v = createBackupItemView(id, fname, fullFileName);

                        parent.addView(v);
                        // Remembered so the second pass does not show the same file again.
                        vFiles.add(f);
                    }
                }
                c.moveToNext();
            }
            c.close();
        }
        for (File f : files) {
            if (!vFiles.contains(f)) {
                String fname = f.getName();
                if (fname.startsWith("isoTimer_Backup_")) {
                    String fullFileName = f.getAbsolutePath();
                    View v = createBackupItemView("", fname, fullFileName);
                    parent.addView(v);

                } else if (fname.startsWith("egoTimer_Backup_")) {

                    String fullFileName = f.getAbsolutePath();
                    View v = createBackupItemView("", fname, fullFileName);
                    parent.addView(v);

                }
            }
        }
    }

    /**
     * Only reached after startBackup has created backupProgress. On success the list is also
     * refreshed so the new file appears.
     */
    private void showBackupResult(boolean success) {
        if (backupProgress.isShowing()) {
            backupProgress.dismiss();
        }
        if (success) {
            if (toast != null)
                toast.cancel();
            this.toast = Toast.makeText(this, this.getString(R.string.BackupSuccessful), Toast.LENGTH_SHORT);
            toast.show();

            refreshOrFinish();
        } else {
            if (toast != null)
                toast.cancel();
            this.toast = Toast.makeText(this, this.getString(R.string.BackupFailed), Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    private void showRestoreResult(boolean success) {
        // restoreProgress is null when no file restore has started in this activity.
        if (restoreProgress != null && restoreProgress.isShowing()) {
            restoreProgress.dismiss();
        }
        if (success) {
            if (toast != null) {
                toast.cancel();
            }
            this.toast = Toast.makeText(this, this.getString(R.string.RestoreSuccessful), Toast.LENGTH_SHORT);
            toast.show();

            // The same reopen-and-reset sequence as restoreFromStream.
            db.open();
            db.ensureCloudColumns();
            resetAfterRestore();

        } else {
            if (toast != null) {
                toast.cancel();
            }
            this.toast = Toast.makeText(this, this.getString(R.string.RestoreFailed), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * The header's back action finishes the activity.
     */
    public void setupHeader() {

        ChoiceListener act = new ChoiceListener() {
            @Override
            public void onChoice(Object o) {
                exit();
            }
        };
        HeaderStyler.setupTitle(this, this.getString(R.string.Backups), act);

    }

    /**
     * Yes deletes the file and then its record and closes the dialog; No only closes it.
     */
    public void confirmDelete(String id, String name, String path) {
        final PosNegDialog d = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
        String msgGroundId = Backups.this.getString(R.string.DeleteThisBackup);
        ChoiceListener actYes = new ChoiceListener() {
            @Override
            public void onChoice(Object o) {
                deleteBackup(id, path);
                d.dismiss();
            }
        };

        ChoiceListener actNo = new ChoiceListener() {
            @Override
            public void onChoice(Object o) {
                d.dismiss();
            }
        };
        d.create(msgGroundId, name, actYes, actNo);
        d.show();
    }

    /**
     * first picks the stage: the first Yes opens the same dialog again with first set to false,
     * and only the second Yes starts restoreFromPath. Either No closes without restoring.
     */
    public void confirmRestore(String name, String path, boolean first) {
        final PosNegDialog d = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
        String msgGroundId = Backups.this.getString(R.string.RestoreThisBackup);
        ChoiceListener actYes = new ChoiceListener() {
            @Override
            public void onChoice(Object o) {
                if (!first) {
                    restoreFromPath(path);
                } else {
                    confirmRestore(name, path, false);
                }
                d.dismiss();
            }
        };

        ChoiceListener actNo = new ChoiceListener() {
            @Override
            public void onChoice(Object o) {
                d.dismiss();
            }
        };
        d.create(msgGroundId, name, actYes, actNo);
        d.show();
    }

    /**
     * The same two-step confirmation for a picked document. The second Yes calls
     * createBackup(true) and then restoreFromStream on the UI thread. No closes the stream, so the
     * stream stays open only while a dialog is pending.
     */
    public void confirmRestoreStream(InputStream get, boolean first) {
        final PosNegDialog d = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
        String msgGroundId = Backups.this.getString(R.string.RestoreThisBackup);
        ChoiceListener actYes = new ChoiceListener() {
            @Override
            public void onChoice(Object o) {
                if (!first) {
                    backupManager.createBackup(true);
                    restoreFromStream(get);
                } else {
                    confirmRestoreStream(get, false);
                }
                d.dismiss();
            }
        };

        ChoiceListener actNo = new ChoiceListener() {
            @Override
            public void onChoice(Object o) {
                try {
                    get.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                d.dismiss();
            }
        };
        // A picked document has no listed name, so an empty string is passed where confirmRestore
        // passes the file name.
        d.create(msgGroundId, "", actYes, actNo);
        d.show();
    }

    /**
     * For an opened document, a null result stops quietly, a missing URI shows an error, and an
     * opened stream goes to the two-step confirmation. A created document is written only when the
     * result is RESULT_OK and carries a URI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        switch (requestCode) {

            case SAF_REQUEST_CODE_BACKUP:
                DateTimeUtils.logMessage("ONACTIVITY RESULT BACKUP");
                if (resultData == null) {
                    break;
                }
                Uri uri = resultData.getData();
                if (uri == null) {
                    Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    InputStream get = getContentResolver().openInputStream(uri);
                    if (get != null) {
                        final InputStream get2 = get;
                        confirmRestoreStream(get2, true);
                    } else {
                        Toast.makeText(Backups.this, "Error", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // An exception while opening the stream is only printed; no message is shown.
                    e.printStackTrace();
                }
                break;

            case SAF_REQUEST_CODE_BACKUP_CREATE:
                if (resultCode == Activity.RESULT_OK) {
                    if (resultData != null) {
                        Uri uri2 = resultData.getData();
                        if (uri2 != null) {
                            writeBackupToUri(uri2);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Helpers and the database connection are set up before any view work; the list itself is
        // built later, by onResume.
        super.onCreate(savedInstanceState);

        prefs = new AppController(this);
        this.settings = new AppSettings(this);
        this.inflater = LayoutInflater.from(this);
        this.backupManager = new BackupManager(this);

        db = new EgoTimerDatabase(this);
        db.open();

        setRequestedOrientation(settings.getOrientationCode());

        setContentView(R.layout.backup);
        textColor = ViewStyler.getGreyOrWhite();

        View l = findViewById(R.id.mainll1);
        l.setBackgroundResource(Settings.getSettingsBackground());

        ViewUtils.setHorizontalPadding(l, settings, this);

        setupHeader();

        initButtons();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Rebuilds the list each time the activity returns to the front.
        refreshOrFinish();
    }
}
