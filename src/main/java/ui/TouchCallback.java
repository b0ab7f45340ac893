package ui;

import scroll.HorizontalScrollListener;

/** Gesture callback of the agenda view. */
public interface TouchCallback extends HorizontalScrollListener {
}
