package app.callback;

import android.view.View;

/** Swipe of a slider panel: its start and the crossing of the threshold. */
public interface SliderListener {
    void onStart(View view);

    void onCross(int percent, int screenWidth, int viewWidth, boolean isCellView, View view);
}
