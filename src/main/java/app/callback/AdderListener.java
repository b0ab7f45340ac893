/*
 * Receives task-adder submissions and the adder's closing; unless overridden, onItemEntered
 * forwards unchanged to onSubmit.
 */
package app.callback;

import app.ui.TaskAdder.ItemKind;

/** Entries and closing of the task adder. */
public interface AdderListener {
    void onSubmit(String text, boolean stayOpen, ItemKind kind, boolean keepOpen);

    void onAdderClosed(boolean isNote);

    default void onItemEntered(String text, boolean stayOpen, ItemKind kind, boolean keepOpen) { onSubmit(text, stayOpen, kind, keepOpen); }
}
