/*
 * Scrolls a ScrollView to a target view once layout has placed it. On the first global layout
 * after registration, the listener unregisters itself so it runs only once, then posts a Scroll
 * runnable to the scroll view. The runnable scrolls vertically to the view's top, smoothly when
 * animate is set.
 */
package com.selnevik.egoTimer.Cal;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

class ScrollToViewListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ViewGroup parent;
    final ScrollView scrollView;
    final View view;
    final boolean animate;

    ScrollToViewListener(
            ViewGroup parent,
            ScrollView scrollView,
            View view,
            boolean animate) {

        this.parent = parent;
        this.scrollView = scrollView;
        this.view = view;
        this.animate = animate;
    }

    @Override
    public void onGlobalLayout() {

        parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Posting places the scroll after the current layout pass, once getTop holds the laid-out
        // position.
        scrollView.post(new Scroll(this));

    }

    /** Scrolls the scroll view so that the view is at its top. */
    static class Scroll implements Runnable {
        final ScrollToViewListener l;

        Scroll(ScrollToViewListener l) {
            this.l = l;
        }

        @Override
        public void run() {
            if (l.animate) {
                l.scrollView.smoothScrollTo(0, l.view.getTop());
            } else {
                l.scrollView.scrollTo(0, l.view.getTop());
            }
        }
    }
}
