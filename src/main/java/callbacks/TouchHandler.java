package callbacks;

/** Raw touches of a timeline: down, drag by (dx, dy), up. */
public interface TouchHandler {
    void onTouchDown(float x, float y);

    void onDrag(int dx, int dy, boolean clear);

    boolean onTouchUp(float x, float y);
}
