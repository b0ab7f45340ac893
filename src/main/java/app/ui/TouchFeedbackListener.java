/*
 * Gives any view pressed and normal background feedback and fires a callback on a tap. On down it
 * stores the touch point and shows pressedResId. A move beyond slop on either axis restores the
 * normal look and returns false. An up within slop restores it, plays the click sound and passes
 * tag to callback. Any other action restores the normal look and returns false; handled events
 * return consumeEvent.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import app.callback.Callback;

/**
 * UI utility to listen for and handle touch events
 *
 */
public class TouchFeedbackListener implements View.OnTouchListener {

    /**
     * Public and mutable. Constructors copy it, so changing it affects only listeners created
     * afterwards.
     */
    public static int defaultSlop = 30;

    /** Slop arguments meaning "use defaultSlop", under the names the screens use. */
    public static final int MODE_DEFAULT = -1, DEFAULT_MODE = -1, defaultStyle = -1, imageStyle = -1;

    /**
     * Touch point of the last ACTION_DOWN, in the view's local pixels, which later events are
     * measured against. Also used by ImageTouchFeedbackListener.
     */
    float x1, y1;

    int normalResId;
    int pressedResId;
    int slop;
    
    boolean consumeEvent = true;
    
    Callback callback;
    Callback secondaryCallback;

    Object tag;

    /**
     * When true, the background present at ACTION_DOWN is saved and put back instead of
     * normalResId.
     */
    boolean restoreDrawable = false;
    Drawable backgroundDrawable;

    public TouchFeedbackListener(Callback callback, int normalResId, int pressedResId) {
        this.callback = callback;
        this.normalResId = normalResId;
        this.pressedResId = pressedResId;
        this.slop = defaultSlop;
        consumeEvent = true;
    }

    public TouchFeedbackListener(Callback callback, Object tag, int normalResId, int pressedResId, int slop) {
        this.callback = callback;
        this.tag = tag;
        this.normalResId = normalResId;
        this.pressedResId = pressedResId;
        // Any negative slop, such as the -1 constants, means defaultSlop. For example, -1 becomes
        // 30 with the default setting.
        this.slop = slop < 0 ? defaultSlop : slop;
        consumeEvent = true;
    }

    public TouchFeedbackListener(Callback callback, Object tag, int normalResId, int pressedResId, int slop, Callback secondaryCallback) {
        this.callback = callback;
        this.tag = tag;
        this.normalResId = normalResId;
        this.pressedResId = pressedResId;
        this.slop = slop < 0 ? defaultSlop : slop;
        consumeEvent = true;
        this.secondaryCallback = secondaryCallback;
    }

    public TouchFeedbackListener(Callback callback, Object tag, int normalResId, int pressedResId, int slop, boolean consumeEvent) {
        this.callback = callback;
        this.tag = tag;
        this.normalResId = normalResId;
        this.pressedResId = pressedResId;
        this.slop = slop < 0 ? defaultSlop : slop;
        this.consumeEvent = consumeEvent;
    }

    public TouchFeedbackListener(Callback callback, Object tag, boolean restoreBackground, int normalResId, int pressedResId, int slop) {
        this.callback = callback;
        this.tag = tag;
        this.normalResId = normalResId;
        this.restoreDrawable = restoreBackground;
        this.pressedResId = pressedResId;
        this.slop = slop < 0 ? defaultSlop : slop;
        consumeEvent = true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            x1 = event.getX();
            y1 = event.getY();

            if (restoreDrawable) {
                backgroundDrawable = v.getBackground();
            }

            if (secondaryCallback != null) {
                // Receives the view rather than the tag, on each ACTION_DOWN.
                secondaryCallback.call(v);
            }

            v.setBackgroundResource(pressedResId);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int diffX = (int) Math.abs((x1 - event.getX()));
            int diffY = (int) Math.abs((y1 - event.getY()));
            // Both axes must stay within slop. With slop 30, a drift of 20 by 25 pixels still
            // counts as a tap, but 31 on either axis does not.
            if (diffX <= slop && diffY <= slop) {

                if (restoreDrawable) {
                    v.setBackground(backgroundDrawable);
                } else {
                    v.setBackgroundResource(normalResId);
                }

                v.playSoundEffect(SoundEffectConstants.CLICK);
                callback.call(tag);
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int diffX = (int) Math.abs((x1 - event.getX()));
            int diffY = (int) Math.abs((y1 - event.getY()));
            if (diffX > slop || diffY > slop) {
                if (!restoreDrawable) {
                    v.setBackgroundResource(normalResId);
                } else {
                    v.setBackground(backgroundDrawable);
                }
                
                return false;
            }
            // Within slop the pressed look is applied again on each move.
            v.setBackgroundResource(pressedResId);
        } else {
            // For example ACTION_CANCEL ends the gesture here without a callback.
            if (!restoreDrawable) {
                v.setBackgroundResource(normalResId);
            } else {
                v.setBackground(backgroundDrawable);
            }
            
            return false;
        }

        return consumeEvent;
    }
}
