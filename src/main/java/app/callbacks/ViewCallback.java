package app.callbacks;

/** Receives rows (title, status, priority, id, depth) built for a list, and a refresh. */
public interface ViewCallback {
    void publish(Object... params);

    void onRowsPublished(Object... params);

    void refresh();
}
