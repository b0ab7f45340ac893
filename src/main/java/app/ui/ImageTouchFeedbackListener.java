/*
 * Gives an ImageView tap feedback by swapping its image source between normalResId and
 * pressedResId, where TouchFeedbackListener swaps the background instead. It keeps the parent's
 * tap rules: the touch point is stored on down, a tap needs the up within slop on both axes, and
 * handled events return consumeEvent.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;

import app.callback.Callback;

/**
 * UI utility to listen for and handle touch events with images
 *
 */
public class ImageTouchFeedbackListener extends TouchFeedbackListener {

    public ImageTouchFeedbackListener(Callback callback, int normalResId, int pressedResId) {
        super(callback, normalResId, pressedResId);
    }

    public ImageTouchFeedbackListener(Callback callback, Object tag, int normalResId, int pressedResId, int slop) {
        super(callback, tag, normalResId, pressedResId, slop);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The cast means this listener must be attached to an ImageView, since any other view
        // throws ClassCastException on the first event.
        ImageView imageView = (ImageView) v;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            x1 = event.getX();
            y1 = event.getY();
            imageView.setImageResource(pressedResId);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int diffX = (int) Math.abs((x1 - event.getX()));
            int diffY = (int) Math.abs((y1 - event.getY()));
            // A tap fires the callback with the parent's tag. Unlike the parent, no saved
            // background or secondaryCallback is involved here.
            if (diffX <= slop && diffY <= slop) {
                imageView.setImageResource(normalResId);
                imageView.playSoundEffect(SoundEffectConstants.CLICK);
                callback.call(tag);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int diffX = (int) Math.abs((x1 - event.getX()));
            int diffY = (int) Math.abs((y1 - event.getY()));
            if (diffX > slop || diffY > slop) {
                imageView.setImageResource(normalResId);
                return false;
            }
            imageView.setImageResource(pressedResId);
        } else {
            // Other actions, such as ACTION_CANCEL, put back the normal image and return false.
            imageView.setImageResource(normalResId);
            return false;
        }

        return consumeEvent;
    }
}
