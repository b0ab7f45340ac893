/*
 * Drives the start-my-day bar. attachListeners looks up the views, wires taps on the bar and its
 * close icon, and sets visibility from the day's flags on the AppSettings controller. Tapping the
 * bar either shows a monetization message, or records the day as started, hides the label and
 * close icon, and runs an expand animation whose end starts the first-step activity. layoutBar
 * pins the bar to the parent's bottom with margins, shows the label and icon again and resets
 * animationDone.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.Callback;
import app.feature.FeatureFlag;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Step1_myFocus;
import com.selnevik.egoTimerPlus.R;

public class StartMyDayBar {

	/**
	 * This is set true only when the expand animation ends, and layoutBar resets it to false.
	 */
	public boolean animationDone = false;
	AppSettings controller;
	View container;
	TextView label;
	Activity activity;
	AppController settings;
    ImageView closeButton;

    public StartMyDayBar(Activity p_activity, AppSettings p_controller, AppController p_settings) {
        activity = p_activity;
        controller = p_controller;
        settings = p_settings;
    }

    /**
     * Views are looked up in the activity's current layout. container is null when that layout has
     * no bar, and both public callers check for this.
     */
    private void bindViews() {
	    container = activity.findViewById(R.id.llStartMyDay);
	    label = (TextView) activity.findViewById(R.id.txtStartMyDay);
	    closeButton = (ImageView) activity.findViewById(R.id.imgCloseStartMyDay);
    }

    /**
     * The wrapped callback is always invoked with null, whatever parameter the feedback listener
     * passes.
     */
    public static void bindNextButton(Activity activity, final Callback callback) {
	    ImageView nextButton = (ImageView) activity.findViewById(R.id.btnNext);
	    nextButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
		    @Override
		    public void run(Object param) {
			    callback.run(null);
		    }
	    }, R.drawable.next_startmyday, R.drawable.next_startmyday_pressed));
    }

    private void openFirstStep() {
	    // When the feature is gated, this shows the message, records that it was shown and returns
	    // without starting anything. updateVisibility later reads that record to hide the bar
	    // while the light promo applies.
	    if (settings.shouldMonetize(FeatureFlag.START_MY_DAY)) {
			settings.showMessageOrFreemium(activity, R.string.StartMyDay);
		    controller.markStartMyDayFreemiumShown();
	    	return;
	    }
		settings.nextActivity = Step1_myFocus.class;
		controller.markMyDayStarted();

		final Intent intent = new Intent(activity, settings.nextActivity);

		// dfNumbering is put into settings.extras before putExtras, so it travels with this
		// intent.
		settings.extras.putString("dfNumbering", "1");
		intent.putExtras(settings.extras);
		
		// The next activity starts only in onAnimationEnd, so the bar finishes expanding before
		// the screen changes.
		Animation.AnimationListener animL = new Animation.AnimationListener() {
        	@Override
        	public void onAnimationEnd(Animation anim) {
        		animationDone = true;
        		activity.startActivity(intent);
                
        	}
        	
        	@Override
        	public void onAnimationRepeat(Animation anim) {
        	}

        	@Override
        	public void onAnimationStart(Animation anim) {
        	}
        };

        int translateY = 500;

	    ScaleAnimation anim = new ScaleAnimation(1, 1, 0, -0.6f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1);
	    anim.setFillAfter(false);
	    
	    
	    // The label and close icon stay hidden during the expansion, and layoutBar makes them
	    // visible again.
	    closeButton.setVisibility(View.INVISIBLE);
	    label.setVisibility(View.INVISIBLE);
	    
        AnimationUtils2.expandToScreen(activity, translateY, container, animL);
	}

    private void updateVisibility() {
	    DateTimeUtils.logMessage("cfg.isShowStartMyDay_Today() " + controller.isStartMyDayEnabledToday());
	    DateTimeUtils.logMessage("cfg.wasStartMyDayClosedToday() " + controller.isStartMyDayClosedToday());
	    DateTimeUtils.logMessage("cfg.WasMyDayEnded() " + controller.isMyDayEnded());

	    // The bar shows only when it is enabled today, was not closed today and the day has not
	    // ended. Any failing condition hides it.
	    boolean isMyDayNotClosedEnded = controller.isStartMyDayEnabledToday() && !controller.isStartMyDayClosedToday() && !controller.isMyDayEnded();
	    if (isMyDayNotClosedEnded) {
			container.setVisibility(View.VISIBLE);
	    } else {
			container.setVisibility(View.INVISIBLE);
	    }
	    // A visible bar is still hidden when the light promo applies and the freemium message has
	    // already been shown.
	    if (controller.shouldShowLightPromo(0)){
		    if (controller.isStartMyDayFreemiumShown()){
			    container.setVisibility(View.INVISIBLE);
		    }
	    }
    }

	public void layoutBar() {
		 // Views are bound lazily here. The second check returns when the layout still has no bar.
		 if (container == null) {
			 bindViews();
		 }
        if (container == null) return;
        // The cast requires the bar's layout params to be RelativeLayout.LayoutParams; anything
        // else throws ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.container.getLayoutParams();
        int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = height;
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
        // 10 is given in dp and converted to pixels by ViewUtils.dpToPx. The same value serves the
        // left, right and bottom margins.
        int marginLRpx = ViewUtils.dpToPx(activity, 10);
        int marginBottompx = ViewUtils.dpToPx(activity, 10);
        params.leftMargin = marginLRpx;
        params.bottomMargin = marginBottompx;
        params.rightMargin = marginLRpx;
        container.setLayoutParams(params);

		closeButton.setVisibility(View.VISIBLE);
		label.setVisibility(View.VISIBLE);

        animationDone = false;
	}

	public void attachListeners() {
		// Views are always rebound here, unlike in layoutBar, so a newly set layout is picked up.
		// When the bar is absent, nothing is wired.
		bindViews();

        if (container == null) {
			return;
		}
		container.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void run(Object param) {
				openFirstStep();
			}
		}, R.color.theme_profi_red, R.color.theme_profi_red));

		closeButton.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
			@Override
			public void run(Object param) {
				// Closing hides the bar at once and records the close time through the controller.
				container.setVisibility(View.INVISIBLE);
				controller.markStartMyDayCloseTime();
			}
		}, R.drawable.close_startmydaybar, R.drawable.close_startmydaybar_pressed));

		updateVisibility();

	}


}
