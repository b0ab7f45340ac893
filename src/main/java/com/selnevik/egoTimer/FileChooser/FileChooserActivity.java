/*
 * Lets the user browse directories and returns the chosen file to the calling activity as a
 * result. onCreate takes the start path from the "pathextra" intent extra, or else the app's
 * external files directory, and shows a DayViewHost fragment for it. selectFile either pushes a
 * new fragment for a directory onto the back stack, named by its path, or finishes with the file's
 * URI and paths. onBackStackChanged keeps currentPath and the title in step with the top back
 * stack entry. A media-removal receiver is active between onResume and onPause and cancels the
 * chooser when storage goes away.
 */
package com.selnevik.egoTimer.FileChooser;

import explorer.DayViewHost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppUtils;
import app.util.DebugLog;

import com.selnevik.egoTimerPlus.R;

import java.io.File;

public class FileChooserActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {
    private String currentPath;
    /**
     * Set in onCreate to the app's external files directory; it is also the title whenever the
     * back stack is empty.
     */
    String rootPath = "" ;

    /**
     * Handles ACTION_MEDIA_REMOVED broadcasts for file-scheme data: it shows a toast, then
     * returnResult(null) sets RESULT_CANCELED and finishes.
     */
    private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, R.string.storage_removed, Toast.LENGTH_LONG).show();
            returnResult(null);
        }
    };
    private FragmentManager fragmentManager;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so the title can be restored after recreation, when onCreate skips adding a
        // fragment and reads this value instead.
        outState.putString("path", currentPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver only listens while the
        // activity is in the foreground.
        unregisterMediaReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerMediaReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootPath = this.getExternalFilesDir(null).getAbsolutePath() ;
        setContentView(R.layout.chooser);

        // When this is true the activity closes before fragmentManager is set, so nothing else
        // here may touch it.
        if (AppUtils.shouldFinish()) {
            finish();
        } else {
            fragmentManager = getSupportFragmentManager();
            fragmentManager.addOnBackStackChangedListener(this); // want to be called whenever the back stack changes

            // Only a fresh start adds the first fragment; on recreation the fragment manager
            // restores its own fragments, and adding another would stack a duplicate.
            if (savedInstanceState == null) {
                currentPath = getStartPath(rootPath);
                // Display the first fragment
                replaceExplorerFragment(currentPath);
            } else {
                currentPath = savedInstanceState.getString("path");
            }
            setTitle(currentPath);
        }
    }


    private void replaceExplorerFragment(String path) {
        DayViewHost fragment = DayViewHost.newInstance(currentPath);
        // Added without a back stack entry, so this base listing stays when every pushed directory
        // has been popped.
        fragmentManager.beginTransaction().add(R.id.explorer_fragment, fragment).commit();
    }

    /**
     * A null file cancels. Otherwise the URI comes from FileProvider with the authority "<package
     * name>.provider", or is a plain file URI, as AppUtils.useFileProvider() decides.
     */
    private void returnResult(File file) {
        if (file != null) {

            String simpleName = file.getName() ;
            Uri uri = null ;
            try {
                if (AppUtils.useFileProvider()) {
                    uri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", file) ;
                } else{
                    uri = Uri.fromFile(file);
                }
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
                DebugLog.log("File Selector The selected file can't be shared");
            }

            // Without a URI the method returns before setting a result or finishing, so the
            // chooser stays open.
            if (uri == null) {
                DebugLog.log("URI IS NULL");
                return;
            } else {
                Intent intent = new Intent();
                // Set the file as the data for the intent
                intent.setData(uri);
                intent.putExtra("fileTitle", simpleName);
                intent.putExtra("absolutePath", file.getAbsolutePath());
                intent.putExtra("path", file.getPath());
                setResult(RESULT_OK, intent);
            }

        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private String getStartPath(String rootPath) {

        // Falls back to rootPath when the extra is missing, null or empty.
        if (getIntent().hasExtra("pathextra")) {
            String temp = getIntent().getStringExtra("pathextra");
            if (temp != null && temp.length() > 0) {
                return temp;
            }
        }

        return rootPath;
    }

    private void registerMediaReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file URI of the mount point, so the filter needs this scheme to
        // match them.
        filter.addDataScheme("file");

        registerReceiver(storageReceiver, filter);
    }

    private void openDirectory(String path) {
        DayViewHost fragment = DayViewHost.newInstance(path);
        fragmentManager.beginTransaction()
                .replace(R.id.explorer_fragment, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(path)
                .commit();
    }

    private void unregisterMediaReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
        // that exception is ignored here.
        try {
            unregisterReceiver(storageReceiver);
        } catch (Exception e) {
            // Ignore.
        }
    }

    /**
     * A directory pushes a new listing, any other file ends the activity with its result, and null
     * only shows an error toast.
     */
    public void selectFile(File file) {
        if (file != null) {
            currentPath = file.getAbsolutePath();

            if (file.isDirectory()) {
                openDirectory(currentPath);
            } else {
                returnResult(file);
            }
        } else {
            Toast.makeText(this, R.string.error_selecting_file, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBackStackChanged() {
        // The title follows the top back stack entry, or the root path when the stack is empty.
        currentPath = rootPath ;
        // Example: after opening /a and then /a/b, n is 2 and the title is /a/b; one Back press
        // leaves n at 1 and the title at /a.
        int n = fragmentManager.getBackStackEntryCount();
        if (n > 0)
            currentPath = fragmentManager.getBackStackEntryAt(n - 1).getName();

        setTitle(currentPath);
    }
}
