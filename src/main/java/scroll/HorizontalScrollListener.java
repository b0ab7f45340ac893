package scroll;

/** Touch gestures on a scroll view: taps, drags and their end. */
public interface HorizontalScrollListener {
    void onTap(float x, float y);

    void onTouchDown(float x, float y);

    void onMoveEnd(float x, float y);

    void onDrag(float startX, float startY, float dx, float dy, int sdx, int sdy);

    void onTouchDismissed();

    void onCancel();
}
