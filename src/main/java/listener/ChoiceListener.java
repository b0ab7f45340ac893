package listener;

import app.callback.Callback;

/** Callback that receives the chosen item (a row index, a value or null). */
public interface ChoiceListener extends Callback {
    void onChoice(Object choice);

    @Override
    default void onResult(Object result) { onChoice(result); }
}
