/*
 * Styles an activity's top bar from Settings, by layout size and theme: the title text, its back
 * or next image button and the header strip. The static methods look up fixed view ids in the
 * activity. They attach listeners that swap the button between a normal and a pressed drawable and
 * run the given callback. The instance methods applyDefaultHeader and applyHeaderWithShadow both
 * go through applyHeader, whose press listeners track slop with the downX and downY fields.
 */
package app.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;

public class HeaderStyler {

	public static void setupTitle(final Activity activity, String title, final Callback callback) {

		// The title may use either of two ids, and the method returns when neither is found.
		// btnDone and header are looked up without null checks and must exist.
		TextView txtTitle = (TextView) activity.findViewById(R.id.TextViewEditTask);
				if (txtTitle == null) txtTitle = (TextView) activity.findViewById(R.id.txtMyBullet);


		if (txtTitle == null) return;

		txtTitle.setText(title);
		EditViewHelper.styleSecondaryText(txtTitle);

		if (Settings.isSmallLayout()) {
			txtTitle.setBackgroundResource(R.drawable.bg_shape_app_alpha5);
		} else {
				txtTitle.setBackgroundResource(0);
		}

		final ImageView btnDone = (ImageView) activity.findViewById(R.id.btnDone);

		int normalState = Settings.isSmallLayout() ? R.drawable.btnback_topbar : R.drawable.btnback_topbar_grey;
	

		View headerHighlighter = activity.findViewById(R.id.header);
		headerHighlighter.setBackgroundResource(0);
		
		// On the larger layout the title turns white and the optional more-holder loses its
		// background. The header gets a theme color for the profi theme or theme 6, and the back
		// image uses btnback_topbar.
		if (!Settings.isSmallLayout()) { 
			
			txtTitle.setTextColor(0xFFFFFFFF);
			
			View tempMoreHolder = activity.findViewById(R.id.llMoreHolder);
			if (tempMoreHolder != null) tempMoreHolder.setBackgroundResource(0);
			
			if (Settings.isProfiTheme()) {
				headerHighlighter.setBackgroundResource(R.color.theme_profi_blue_highlighter);
				
			} else if (Settings.theme == 6) {
				headerHighlighter.setBackgroundResource(R.color.new_light_theme);
			}

			normalState = R.drawable.btnback_topbar;
		}

		// A separate local is captured by the touch listener below, because normalState is
		// reassigned above and so is not effectively final.
		int normalState2 = normalState;
		btnDone.setImageResource(normalState2);

		headerHighlighter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Callback callbackLoc = callback;
				if (callbackLoc == null) {
					activity.finish();
				} else {
					callbackLoc.onResult(null);
				}
			}
		});
		headerHighlighter.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnDone.setImageResource(R.drawable.btnback_topbar_pressed);
				} else {
					btnDone.setImageResource(normalState2);
				}

				// Returning false leaves the event unconsumed so the click listener above still
				// fires; any action other than down, including a move, restores the normal image.
				return false;
			}
		});

		if (Settings.isLightTheme()) {
			View shadowLoc = activity.findViewById(R.id.vHeaderShadow);
			if (shadowLoc != null) shadowLoc.setVisibility(View.GONE);
		}

	}

	public static void setupDoneButton(final Activity activity, final Callback callback) {

		final ImageView btnDone = (ImageView) activity.findViewById(R.id.btnDone);

		int normalState = R.drawable.btnback_topbar;

		btnDone.setImageResource(normalState);

		// This listener consumes every event, so the callback runs on each lift wherever the
		// finger ends. callback must not be null, since both this listener and the title click
		// call it.
		btnDone.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnDone.setImageResource(R.drawable.btnback_topbar_pressed);
				} else {
					btnDone.setImageResource(R.drawable.btnback_topbar);

					if (event.getAction() == MotionEvent.ACTION_UP) {

						callback.onResult(null);

					}

				}

				return true;
			}

		});

		TextView txtTitle = (TextView) activity.findViewById(R.id.TextViewEditTask);
				if (txtTitle == null) txtTitle = (TextView) activity.findViewById(R.id.txtMyBullet);

		// When the title is present it gets a fixed background and white text and works as a
		// second done button.
		if (txtTitle != null) {

			txtTitle.setBackgroundResource(R.drawable.bg_shape_app_alpha5);
			txtTitle.setTextColor(0xFFFFFFFF);

			txtTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onResult(null);
				}

			});
		}
	}

	public static void setupNextButton(Activity activity, String type, final Callback callback) {

		final ImageView btnDone = (ImageView) activity.findViewById(R.id.btnNext);

		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onResult(null);
			}
		});

		final String typeLoc = type;
		
		// The drawable pair is chosen on each event: "DF" selects the next images and any other
		// type the right images, so type must not be null. Returning false lets the click listener
		// run the callback.
		btnDone.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int pressedStateLoc2;
				int normalStateLoc2;
				
				if (typeLoc.equals("DF")) {
					pressedStateLoc2 = R.drawable.btnnext_pressed;
					normalStateLoc2 = R.drawable.btnnext;

				} else {
					pressedStateLoc2 = R.drawable.btnright_pressed;
					normalStateLoc2 = R.drawable.btnright;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnDone.setImageResource(pressedStateLoc2);
				} else {
					btnDone.setImageResource(normalStateLoc2);
				}
				return false;
			}
		});
	}

	/**
	 * Down position of the current gesture, shared by every listener that attachPressListener
	 * installs on this instance, including both the image and the title in applyHeader.
	 */
	float downX;
	float downY;

	/**
	 * Down, and a move that stays within the slop, fall through to the pressed image; a move
	 * beyond the slop restores the normal image and releases the event. On lift the callback runs,
	 * with a click sound, only when both offsets are below TouchFeedbackListener.defaultSlop;
	 * otherwise the image keeps what the last move set. Any other action restores the normal
	 * image. With a slop of 10, a lift 12 px right of the down point skips the callback.
	 */
	private void attachPressListener(final View view, final ImageView image, 
			final int normalStateLoc, final int pressedStateLoc,  
									 final Callback callback) {

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
					downY = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					int diffX = (int) Math.abs(downX - event.getX());
					int diffY = (int) Math.abs(downY - event.getY());

					if (diffX > TouchFeedbackListener.defaultSlop || diffY > TouchFeedbackListener.defaultSlop) {
						image.setImageResource(normalStateLoc);
						return false;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					int diffX = (int) Math.abs(downX - event.getX());
					int diffY = (int) Math.abs(downY - event.getY());

					// The move check uses greater-than and the lift check uses less-than, so an
					// offset exactly equal to the slop keeps the pressed image but skips the
					// callback.
					if (diffX < TouchFeedbackListener.defaultSlop && diffY < TouchFeedbackListener.defaultSlop) {

						image.setImageResource(normalStateLoc);

						image.playSoundEffect(SoundEffectConstants.CLICK);

						callback.onResult(null);

					}
					return true;
				} else {
					image.setImageResource(normalStateLoc);
					return false;
				}

				image.setImageResource(pressedStateLoc);

				return true;
			}
		});
	}


	
	public void applyDefaultHeader(Activity activity, Callback callback) {
		// Small layouts use the plain back image and larger ones the grey one; smallTitle is true,
		// so the title background is left alone.
		int normalState = !Settings.isSmallLayout() ? R.drawable.btnback_topbar_grey : R.drawable.btnback_topbar;
		int pressedState = R.drawable.btnback_topbar_pressed;
		applyHeader(activity, callback, normalState, pressedState, true);
	}
	
	public void applyHeaderWithShadow(Activity activity, Callback callback, boolean smallTitle) {
				
		int normalState = R.drawable.btnback_topbar;
		int pressedState = R.drawable.btnback_topbar_pressed;
		applyHeader(activity, callback, normalState, pressedState, smallTitle);
		
		if (Settings.isLightTheme()) {
			View shadowLoc = activity.findViewById(R.id.vHeaderShadow);
			if (shadowLoc != null) shadowLoc.setVisibility(View.GONE);
		}
		
	}
	
	public void applyHeader(Activity activity, Callback callback, int normalState, int pressedState, boolean smallTitle) {
		ImageView img = (ImageView) activity.findViewById(R.id.btnDone);
		// Falls back from btnDone to btnNext, then from header to rlTitle. If either lookup fails
		// nothing more is styled, though a found image already has its default drawable.
		if (img == null) img = (ImageView) activity.findViewById(R.id.btnNext);
		if (img == null) return ;
		int defaultDrawable = Settings.isSmallLayout() ? R.drawable.btnback_topbar : R.drawable.btnback_topbar_grey;
		img.setImageResource(defaultDrawable);

		View header = activity.findViewById(R.id.header);
		if (header == null) header = activity.findViewById(R.id.rlTitle);
		if (header == null) return ;
		
		
		// The title is searched inside the header only; pressing it highlights the image and runs
		// the same callback.
		TextView title = (TextView) header.findViewById(R.id.TextViewEditTask);
		
		img.setImageResource(normalState);
		attachPressListener(img, img, normalState, pressedState, callback);
		
		if (title != null) { 
			
			EditViewHelper.styleSecondaryText(title);
			
			if (!smallTitle) {
				int titleDefaultDrawable = Settings.isSmallLayout() ? R.drawable.bg_shape_app_alpha5
						: R.drawable.bg_shape_app_alpha5_grey;
				
				title.setBackgroundResource(titleDefaultDrawable);
			} 
			attachPressListener(title, img, normalState, pressedState, callback);
		}
	}
	
	public static void setNumberingText(Activity activity, String txt) {
		final TextView txtNumber = (TextView) activity.findViewById(R.id.txtNumbering);
		txtNumber.setText(txt);
	}

}
