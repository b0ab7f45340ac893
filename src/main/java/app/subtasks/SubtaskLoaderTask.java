/*
 * Loads a subtask list off the UI thread by running SubtaskListBuilder inside an AsyncTask and
 * serving as the builder's ViewCallback. doInBackground calls fetchSubtasks, whose publish calls
 * come back here and go through publishProgress. onProgressUpdate then adds each row on the UI
 * thread, in the order the rows were read, and onPostExecute reports the count through
 * notifyLoaded. A refresh starts a new task that reuses the same builder.
 */
package app.subtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.ViewGroup;

import app.ui.ViewUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;

import app.callback.Callback;
import app.callbacks.ViewCallback;

public class SubtaskLoaderTask extends AsyncTask<Void, Object, Void> implements ViewCallback {

    int textPadding;
    float density;
    ViewGroup container;
    EgoTimerDatabase database;
    AppController listener;
    Activity activity;
    Callback onRowsReady;
    Callback onPostLoad;
    Callback onRowClick;
    String rootTaskId;
    SubtaskListBuilder worker;
    boolean loaded;
    int indentStep;
    int iconPadding;
    boolean autoRefresh;

    /**
     * Main constructor.
     */
    public SubtaskLoaderTask(ViewGroup container,
                             String rootTaskId,
                             EgoTimerDatabase database,
                             Activity activity,
                             AppController listener,
                             float density,
                             Callback onPostLoad,
                             Callback onRowClick,
                             boolean autoRefresh,
                             Callback onRowsReady) {

        this.container = container;
        this.rootTaskId = rootTaskId;
        this.loaded = false;
        this.database = database;
        this.activity = activity;
        this.listener = listener;
        this.density = density;
        this.textPadding = ViewUtils.scaleByDensity(density, 5);
        this.indentStep = ViewUtils.scaleByDensity(density, 10);
        this.iconPadding = ViewUtils.scaleByDensity(density, 15);
        this.onPostLoad = onPostLoad;
        this.onRowClick = onRowClick;
        this.autoRefresh = autoRefresh;
        this.onRowsReady = onRowsReady;

        // Delegate loading and row building to the list builder
        this.worker = new SubtaskListBuilder(
                container, rootTaskId, database, activity, listener, density,
                onPostLoad, onRowClick, autoRefresh, onRowsReady, this, true
        );
    }

    /**
     * Secondary constructor (for refresh).
     */
    public SubtaskLoaderTask(SubtaskListBuilder builder) {
        this.worker = builder;
        builder.prepare(true);
    }

    @Override
    public void publish(Object... params) {
        publishProgress(params);
    }

    @Override
    public void refresh() {
        // An AsyncTask runs only once, so each refresh wraps the same builder in a new task.
        new SubtaskLoaderTask(worker).execute();
    }

    @Override
    public void onRowsPublished(Object... params) {
        // not used by this task
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return worker.fetchSubtasks();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // The values come in publish order (title, status, priority, id, depth); the depth arrives
        // as a boxed Integer, and the cast unboxes it.
        String title = (String) values[0];
        String status = (String) values[1];
        String prio = (String) values[2];
        String childId = (String) values[3];
        int level = (int) values[4];

        worker.addSubtaskRow(title, status, prio, childId, level);
    }

    @Override
    protected void onPostExecute(Void result) {
        worker.notifyLoaded();
    }

    public void setTextColor(int color) {
        this.worker.setTextColor(color);
    }
}
