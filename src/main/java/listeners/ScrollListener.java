package listeners;

import android.view.MotionEvent;

/** Scroll and touch events of a scrolling container. */
public interface ScrollListener {
    void onScroll(Object param);

    void onTouch(MotionEvent event);

    default void onScrolled(Object param) { onScroll(param); }

    default void onIntercept(MotionEvent event) { onTouch(event); }
}
