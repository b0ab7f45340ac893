/*
 * Scroll view usable from a layout that tells an optional ScrollViewListener when it reaches its
 * top or bottom; without a listener it behaves as a plain scroll view.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import scroll.ScrollViewListener;

/** A scroll view (from a layout) that tells its listener when it reaches its top or bottom. */
public class ObservableScrollViewMini extends ScrollView {

    ScrollViewListener scrollViewListener;

    public ObservableScrollViewMini(Context context) {
        super(context);
    }

    public ObservableScrollViewMini(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener == null) {
            return;
        }
        // Top fires once when y returns to 0; bottom fires on each downward step while the visible
        // bottom reaches the child's height.
        if (y <= 0 && oldy > 0) {
            scrollViewListener.onScrolledToTop();
        } else if (getChildCount() > 0 && y + getHeight() >= getChildAt(0).getHeight() && y > oldy) {
            scrollViewListener.onScrolledToBottom(this, x, y, oldx, oldy);
        }
    }
}
