/*
 * Lists one directory, named by the "path" argument, as the file chooser's rows. Hidden entries
 * are left out, and directories, marked with a trailing slash, come before plain files, each group
 * sorted. A tap passes the chosen File to the host FileChooserActivity.
 */
package explorer;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.selnevik.egoTimer.FileChooser.FileChooserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The files of one directory of the file chooser: directories first, then files, by name. */
public class DayViewHost extends ListFragment {

    static final String PATH = "path";
    /**
     * Kept in the same order as the adapter's names, so a row's position indexes its File.
     */
    final List<File> files = new ArrayList<>();

    public static DayViewHost newInstance(String path) {
        DayViewHost f = new DayViewHost();
        Bundle args = new Bundle();
        args.putString(PATH, path);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listFiles returns null when the path is no readable directory; that case shows an empty
        // list.
        File[] list = new File(requireArguments().getString(PATH)).listFiles();
        List<File> dirs = new ArrayList<>();
        List<File> plain = new ArrayList<>();
        for (File f : list == null ? new File[0] : list) {
            if (!f.isHidden()) {
                (f.isDirectory() ? dirs : plain).add(f);
            }
        }
        // File ordering compares full paths; as every entry shares one parent, that amounts to
        // ordering by name.
        Collections.sort(dirs);
        Collections.sort(plain);
        files.clear();
        files.addAll(dirs);
        files.addAll(plain);
        List<String> names = new ArrayList<>();
        for (File f : files) {
            names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
    }

    /**
     * Expects to be hosted by FileChooserActivity; in any other activity the cast throws.
     */
    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        ((FileChooserActivity) requireActivity()).selectFile(files.get(position));
    }
}
