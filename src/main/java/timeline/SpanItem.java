package timeline;

import android.view.View;

/**
 * A marker view on the plan timeline: its left edge as laid out (original left, saved after each
 * drag), its current left while scrolling, its width and position.
 */
public class SpanItem {

    private final View view;
    private int originalLeft;
    private int left;
    private final int width;
    private int position;

    public SpanItem(View view, int left, int width) {
        this.view = view;
        this.originalLeft = left;
        this.left = left;
        this.width = width;
        this.position = left;
    }

    public View getView() {
        return view;
    }

    public int getOriginalLeft() {
        return originalLeft;
    }

    public void saveLeft(int left) {
        this.originalLeft = left;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getWidth() {
        return width;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
