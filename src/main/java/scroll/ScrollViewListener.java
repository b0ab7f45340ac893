package scroll;

import android.widget.ScrollView;

/** Tells when a scroll view reaches its top or bottom; each pair of names is one event. */
public interface ScrollViewListener {
    default void onScrolledToTop() { onTopReached(); }

    default void onTopReached() { }

    default void onScrolledToBottom(ScrollView scrollView, int x, int y, int oldx, int oldy) { onBottomReached(scrollView, x, y, oldx, oldy); }

    default void onBottomReached(ScrollView scrollView, int x, int y, int oldx, int oldy) { }
}
