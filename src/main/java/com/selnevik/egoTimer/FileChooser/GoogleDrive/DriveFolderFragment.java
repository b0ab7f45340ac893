/*
 * newInstance puts the folder id in the fragment's arguments, and the file list is fetched when
 * the view is created, through the activity's CloudSettings. files and the adapter's titles are
 * built in the same order, so a tapped list position indexes straight into files.
 */
package com.selnevik.egoTimer.FileChooser.GoogleDrive;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.google.api.services.drive.model.File;
import com.selnevik.egoTimer.Cloud.CloudSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * One Drive folder of DriveFileChooserActivity: lists its files by title; a tap hands the file to
 * the activity, which opens a folder or returns a file.
 */
public class DriveFolderFragment extends ListFragment {

    private List<File> files = new ArrayList<File>();

    public static DriveFolderFragment newInstance(String folderId) {
        DriveFolderFragment fragment = new DriveFolderFragment();
        Bundle args = new Bundle();
        args.putString("folderId", folderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no account the settings are null, files stays empty, and the list shows nothing.
        CloudSettings cloudSettings = ((DriveFileChooserActivity) requireActivity()).getCloudSettings();
        if (cloudSettings != null) {
            files = cloudSettings.listFiles(requireArguments().getString("folderId"));
        }
        List<String> titles = new ArrayList<String>();
        for (File file : files) {
            titles.add(file.getTitle());
        }
        setListAdapter(new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, titles));
    }

    /**
     * Position 2 is the third title, so files.get(2) is the File behind it.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((DriveFileChooserActivity) requireActivity()).onDriveFileSelected(files.get(position));
    }
}
