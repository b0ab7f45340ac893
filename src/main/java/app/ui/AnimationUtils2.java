package app.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * Utility class with a set of helper methods to simplify animations.
 */
public class AnimationUtils2 {

    /**
     * Collapse a view
     *
     * @param v                   The view to collapse
     * @param during              Animation duration
     * @param onAnimationListener Animation listener
     */
    public static void collapse(final View v, long during, Animation.AnimationListener onAnimationListener) {
        // The height is read once, so each frame is computed from the starting size rather than
        // from the previous frame.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden with GONE instead of getting height 0. The
                // layout params keep the height of the last intermediate frame.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height =
                        initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        if (during == -1) {
            // Passing -1 picks a speed of 1dp per ms: the pixel height divided by density gives
            // the height in dp, used as milliseconds. For example, 300px at density 2.0 gives 150
            // ms. A view with zero height gets a zero duration.
            during = (int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density);
        }
        a.setDuration(during);

        a.setAnimationListener(onAnimationListener);
        v.startAnimation(a);
    }

    /**
     * Expands a view
     *
     * @param v                   The view to expand
     * @param during              Animation duration
     * @param onAnimationListener Animation listener
     */
    public static void expand(final View v, long during, Animation.AnimationListener onAnimationListener) {
        // The view is measured here because a view that is not shown may have no usable measured
        // height. targetHeight depends on this call.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // The height is set to 0 before the view becomes VISIBLE, so it does not appear at full
        // size before the first frame runs.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT instead of a fixed pixel height, so
                // later content changes can still resize the view.
                v.getLayoutParams().height =
                    interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };


        if (during == -1) {
            // Same 1dp/ms rule as collapse. For example, 450px at density 3.0 gives 150 ms.
            during = (int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density);
        }

        a.setDuration(during);

        a.setAnimationListener(onAnimationListener);
        v.startAnimation(a);
    }

    /**
     * Fades a view in
     *
     * @param v                   The view to fade in
     * @param animDuration        Animation duration in ms. Default: 400 if -1 is given.
     * @param onAnimationListener Optional animation listener
     */
    public static void fadeIn(View v, int animDuration, Animation.AnimationListener onAnimationListener) {
        AlphaAnimation a = new AlphaAnimation(0, 1); //fade in
        // The decelerating curve changes alpha fastest at the start and slows toward full opacity.
        a.setInterpolator(new DecelerateInterpolator());

        if (animDuration == -1) {
            animDuration = 400;
        }

        a.setDuration(animDuration);
        // A null listener is allowed; no listener is attached then.
        if (onAnimationListener != null) {
            a.setAnimationListener(onAnimationListener);
        }
        v.startAnimation(a);
    }

    /**
     * Fades a view in and sets View.VISIBLE
     *
     * @param v            The view to fade in and turn visible
     * @param animDuration Animation duration in ms
     */
    public static void fadeInVisible(View v, int animDuration) {
        Animation.AnimationListener onAnimationListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        // The view stays INVISIBLE while the fade runs and becomes VISIBLE only in onAnimationEnd.
        v.setVisibility(View.INVISIBLE);
        fadeIn(v, animDuration, onAnimationListener);
    }

    /**
     * Fades out a view
     *
     * @param v                   The view to fade out
     * @param animDuration        Animation duration in ms. Default: 400 if -1 is given.
     * @param onAnimationListener Optional animation listener
     */
    public static void fadeOut(View v, int animDuration, Animation.AnimationListener onAnimationListener) {
        AlphaAnimation a = new AlphaAnimation(1, 0); //fade out
        // The accelerating curve starts slowly and speeds up as the view disappears.
        a.setInterpolator(new AccelerateInterpolator());

        if (animDuration == -1) {
            animDuration = 400;
        }

        a.setDuration(animDuration);
        if (onAnimationListener != null) {
            a.setAnimationListener(onAnimationListener);
        }
        v.startAnimation(a);
    }

    /**
     * Fades a view out and hides it after animation is finished.
     *
     * @param v            The view to fade out and hide
     * @param animDuration Animation duration in ms
     */
    public static void fadeOutHidden(View v, int animDuration) {
        Animation.AnimationListener onAnimationListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        // The view is made VISIBLE first so the fade is drawn. It is set to GONE at the end
        // because the alpha change is not kept after the animation finishes.
        v.setVisibility(View.VISIBLE);

        fadeOut(v, animDuration, onAnimationListener);
    }

    /**
     * Moves the given View vertically to bottom.
     *
     * @param v            The view to be moved
     * @param screenHeight The highest position on screen where panel will stop
     * @param duration     Animation duration in ms
     */
    public static void slideDown(final View v, int screenHeight, long duration,
                                 Animation.AnimationListener onAnimationListener) {
        v.setVisibility(View.VISIBLE);
        // The view must sit in a RelativeLayout, or this cast throws ClassCastException. No -1
        // default applies to the duration here.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

        final int startMarginTop = layoutParams.topMargin;
        final int startMarginBottom = layoutParams.bottomMargin;

        // The distance is always positive, so the view always moves down. For example,
        // screenHeight 1000 and bottomMargin 200 give deltaY 800. At t=0.5 topMargin grows by 400
        // and bottomMargin shrinks by 400.
        final float deltaY = Math.abs(screenHeight - startMarginBottom);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Margins are recomputed from the captured start values each frame, not added to
                // the current ones, so frames do not accumulate.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                params.topMargin = startMarginTop + (int) (deltaY * interpolatedTime);
                params.bottomMargin = startMarginBottom - (int) (deltaY * interpolatedTime);
                v.setLayoutParams(params);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);

        a.setAnimationListener(onAnimationListener);
        v.startAnimation(a);
    }

    /**
     * Moves the given View horizontally to left.
     *
     * @param v            The view to be moved
     * @param screenWidth  The position on screen where panel will stop
     * @param duration     Animation duration in ms
     */
    public static void slideLeft(final View v, int screenWidth, long duration,
                                 Animation.AnimationListener onAnimationListener) {
        v.setVisibility(View.VISIBLE);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
            v.getLayoutParams();

        final int startMarginLeft = layoutParams.leftMargin;
        final int startMarginRight = layoutParams.rightMargin;

        // The distance is from the left margin to screenWidth. leftMargin shrinks and rightMargin
        // grows by the same amount, so the view moves left without changing width.
        final float deltaX = Math.abs(screenWidth - startMarginLeft);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                params.leftMargin = startMarginLeft - (int) (deltaX * interpolatedTime);
                params.rightMargin = startMarginRight + (int) (deltaX * interpolatedTime);
                v.setLayoutParams(params);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);

        a.setAnimationListener(onAnimationListener);
        v.startAnimation(a);
    }

    /**
     * Moves the given View horizontally to right.
     *
     * @param v            The view to be moved
     * @param screenXPos   The highest position on screen where panel will stop in px
     * @param duration     Animation duration in ms
     * @param onAnimationListener Animation listener
     */
    public static void slideRight(final View v, int screenXPos, long duration,
                                  Animation.AnimationListener onAnimationListener) {
        v.setVisibility(View.VISIBLE);

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

        final int startMarginLeft = layoutParams.leftMargin;
        final int startMarginRight = layoutParams.rightMargin;

        // The distance is measured against the right margin. For example, rightMargin 0 and
        // screenXPos 600 give deltaX 600, which is added to leftMargin and taken from rightMargin.
        final float deltaX = Math.abs(startMarginRight - screenXPos);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                params.leftMargin = startMarginLeft + (int) (deltaX * interpolatedTime);
                params.rightMargin = startMarginRight - (int) (deltaX * interpolatedTime);
                v.setLayoutParams(params);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);

        a.setAnimationListener(onAnimationListener);
        v.startAnimation(a);
    }

    /**
     * Moves the given View vertically to top.
     *
     * @param v            The view to be moved
     * @param screenHeight The highest position on screen where panel will stop
     * @param duration     Animation duration in ms
     * @param onAnimationListener Animation listener
     */
    public static void slideUp(final View v, int screenHeight, long duration,
                               Animation.AnimationListener onAnimationListener) {
        v.setVisibility(View.VISIBLE);
        // The params are declared as ViewGroup.LayoutParams, but the cast still requires
        // RelativeLayout params.
        final ViewGroup.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v
            .getLayoutParams();

        final int startMarginTop = ((RelativeLayout.LayoutParams) layoutParams).topMargin;
        final int startMarginBottom = ((RelativeLayout.LayoutParams) layoutParams).bottomMargin;

        // The distance is from the top margin to screenHeight. topMargin shrinks and bottomMargin
        // grows, moving the view up.
        final float deltaY = Math.abs(startMarginTop - screenHeight);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                params.topMargin = startMarginTop - (int) (deltaY * interpolatedTime);
                params.bottomMargin = startMarginBottom + (int) (deltaY * interpolatedTime);
                v.setLayoutParams(params);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);

        a.setAnimationListener(onAnimationListener);
        v.startAnimation(a);
    }

    /**
     * Grows a view towards twice the screen size.
     *
     * @param activity           Activity required to get the DisplayMetrics
     * @param durationMillis     Animation duration in ms
     * @param v                  The view to expand
     * @param onAnimationListner Optional animation listener
     */
    public static void expandToScreen(Activity activity, final int durationMillis,
                                      final View v, Animation.AnimationListener onAnimationListner) {
        // A null view returns without starting anything or calling the listener.
        if (v == null) {
            return;
        }

        final int currHeight = v.getHeight();
        final int currWidth = v.getWidth();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The target is twice the display size in pixels.
        final int endHeight = 2 * metrics.heightPixels;
        final int endWidth = 2 * metrics.widthPixels;

        final float deltaHeight = endHeight - currHeight;
        final float deltaWidth = endWidth - currWidth;

        // durationMillis must be positive. Multiplying the rate back by durationMillis below gives
        // currHeight + deltaHeight * t. For example, height 100 and display height 1920 give
        // endHeight 3840. At t=0.5 the height is 100 + 1870 = 1970.
        final float rateHeight = deltaHeight / durationMillis;
        final float rateWidth = deltaWidth / durationMillis;

        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // This logs on every frame.
                Log.v("INTERPOLATION_T", Float.toString(interpolatedTime));
                int newHeight = (int) Math.ceil(currHeight + rateHeight * interpolatedTime * durationMillis);
                int newWidth = (int) Math.ceil(currWidth + rateWidth * interpolatedTime * durationMillis);

                // Once the width passes 500px, all margins are cleared. The cast to RelativeLayout
                // params is only reached from that point on.
                if (newWidth > 500) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    p.topMargin = 0;
                    p.leftMargin = 0;
                    p.bottomMargin = 0;
                    p.rightMargin = 0;
                }

                v.getLayoutParams().height = newHeight;
                v.getLayoutParams().width = newWidth;

                v.requestLayout();

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // With a linear curve, width and height grow by equal amounts per unit of time.
        a.setInterpolator(new LinearInterpolator());

        a.setDuration(durationMillis);

        a.setAnimationListener(onAnimationListner);

        v.startAnimation(a);
    }

    /**
     * Only slides in the View horizontally. To hide the item before animation, call
     * v.setVisibility(View.INVISIBLE)
     *
     * @param v                   The view to slide in
     * @param animDuration        Animation duration in ms. Default: 500 if -1 is given.
     * @param onAnimationListener Optional animation listener to be called after animation
     * @param width               Width from which to start the sliding animation
     */
    public static void slideInHorizontal(View v, int animDuration, Animation.AnimationListener onAnimationListener,
                                         int width) {

        // -1 selects a 500px start offset.
        if (width == -1) {
            width = 500;
        }

        // The view starts displaced right by width pixels and ends at its laid-out position. Only
        // drawing is shifted; layout does not move.
        TranslateAnimation anim = new TranslateAnimation(width, 0, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());

        if (animDuration == -1) {
            animDuration = 500;
        }
        anim.setDuration(animDuration);
        if (onAnimationListener != null) {
            anim.setAnimationListener(onAnimationListener);
        }

        v.startAnimation(anim);
    }

    /**
     * Slides out the View horizontally. To hide the item afterwards put in the onAnimationEnd method
     * v.setVisibility(View.GONE)
     *
     * @param v                   The view to slide out
     * @param animDuration        Animation duration in ms. Default: 500 if -1 is given.
     * @param onAnimationListener Optional animation listener to be called after animation
     * @param screenWidth         Width until which to slide out
     */
    public static void slideOutHorizontal(View v, int animDuration, Animation.AnimationListener onAnimationListener,
                                          int screenWidth) {

        if (screenWidth == -1) {
            screenWidth = 500;
        }

        // The slide-out position is not kept after the animation ends, so the view is drawn back
        // in place unless the listener hides it.
        TranslateAnimation anim = new TranslateAnimation(0, screenWidth, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());

        if (animDuration == -1) {
            animDuration = 500;
        }
        anim.setDuration(animDuration);

        if (onAnimationListener != null) {
            anim.setAnimationListener(onAnimationListener);
        }
        v.startAnimation(anim);
    }

}
