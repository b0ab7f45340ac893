package app.dialog;

import app.model.FocusSection;
import app.model.TaskRow;

/** Choices made in the category dialog. A category row comes as a TaskRow, or as a FocusSection in the focus list. */
public interface CategoryCallbacks {
    default void onCategorySelected(TaskRow row) {
    }

    default void onCategorySelected(FocusSection row) {
    }

    void onNewCategory(String title);

    void onSelectFromGoals();
}
