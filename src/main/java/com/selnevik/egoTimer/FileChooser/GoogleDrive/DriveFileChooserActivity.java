/*
 * Lets the user browse Google Drive folders and pick a file, returning the file's id, alternate
 * link and title as the activity result. Each folder opened becomes a fragment pushed onto the
 * back stack under its folder id. Back stack changes put that id, or "root", into the window
 * title. Cloud settings loaded on create are exposed through getCloudSettings.
 */
package com.selnevik.egoTimer.FileChooser.GoogleDrive;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.widget.Toast;

import com.selnevik.egoTimer.CloudHelper;
import com.selnevik.egoTimer.Cloud.CloudSettings;
import com.selnevik.egoTimerPlus.R;

public class DriveFileChooserActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {

    private CloudSettings cloudSettings;
    private FragmentManager fragmentManager;
    private String currentPath;

    /**
     * The top back stack entry's name is the folder id that pushFolder passed to addToBackStack,
     * so the title follows the open folder. With an empty stack it falls back to "root".
     */
    @Override
    public void onBackStackChanged() {
        currentPath = "root";
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            currentPath = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
        }
        this.setTitle(currentPath);
    }

    /**
     * The fragment is built from currentPath, so currentPath must be set before the call; onCreate
     * sets it to "root" first. The fragment is added without a back stack entry, so it forms the
     * base level under the pushed folders.
     */
    private void showFolder(String folderId) {
        DriveFolderFragment fr = DriveFolderFragment.newInstance(currentPath);
        FragmentTransaction trx = fragmentManager.beginTransaction();
        trx.add(R.id.explorer_fragment, fr);
        trx.commit();
    }

    private void finishWithFile(com.google.api.services.drive.model.File file) {
        Intent ret = new Intent();
        ret.putExtra("gDriveID", file.getId());
        ret.putExtra("googleDriveWebLink", file.getAlternateLink());
        ret.putExtra("googleDriveFilename", file.getTitle());
        setResult(RESULT_OK, ret);
        finish();
    }

    /**
     * Replaces the visible folder and records the change under folderId, which onBackStackChanged
     * later reads back as the title.
     */
    private void pushFolder(String folderId) {
        DriveFolderFragment fr = DriveFolderFragment.newInstance(folderId);
        FragmentTransaction trx = fragmentManager.beginTransaction();
        trx.replace(R.id.explorer_fragment, fr);
        trx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trx.addToBackStack(folderId);
        trx.commit();
    }

    /**
     * A null file shows an error toast and keeps the chooser open. A folder is opened one level
     * deeper, and any other file ends the activity with its details.
     */
    public void onDriveFileSelected(com.google.api.services.drive.model.File file) {
        if (file != null) {
            currentPath = file.getId();
            if (CloudSettings.isFolder(file)) {
                pushFolder(currentPath);
            } else {
                finishWithFile(file);
            }
        } else {
            Toast.makeText(this, R.string.error_selecting_file, Toast.LENGTH_SHORT).show();
        }
    }

    public CloudSettings getCloudSettings() {
        return cloudSettings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser);
        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);

        cloudSettings = new CloudHelper(this).loadCloudSettings(true);

        // On recreation the fragment manager restores the shown fragments itself, so only the path
        // is read back; calling showFolder again would add a second base fragment.
        if (savedInstanceState == null) {
            currentPath = "root";
            showFolder(currentPath);
        } else {
            currentPath = savedInstanceState.getString("path");
        }
        this.setTitle(currentPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", currentPath);
    }

}
