package app.dialog;

import app.model.TaskRow;

/** Choices made in the category dialog. A category row comes as a TaskRow. */
public interface CategoryCallbacks {
    default void onCategorySelected(TaskRow row) {
    }

    void onNewCategory(String title);

    void onSelectFromGoals();
}
