package callback;

import app.callbacks.ViewCallback;

/**
 * Rows added to or reloaded in a content list; as a ViewCallback of the row builders, publish
 * adds a subtask row, onRowsPublished a goal row and refresh reloads.
 */
public interface ListListener extends ViewCallback {
    void onSubtaskAdded(Object... params);

    void onGoalAdded(Object... params);

    void onReload();

    @Override
    default void publish(Object... params) { onSubtaskAdded(params); }

    @Override
    default void onRowsPublished(Object... params) { onGoalAdded(params); }

    @Override
    default void refresh() { onReload(); }
}
