package callbacks;

import app.callback.Callback;

/** Choice callback of the onSelected shape (dialog buttons, list rows). */
public interface ChoiceListener extends Callback {
    void onSelected(Object item);

    @Override
    default void onResult(Object result) { onSelected(result); }
}
