/*
 * Static helpers that style and wire the shared edit-screen header and controls. Drawables and
 * colours come from Settings, chosen mostly by whether the small layout is active and by the theme
 * number. Header buttons get touch-feedback listeners that swap in a pressed image and run a
 * Callback. The delete button goes through a confirmation dialog before its final action runs.
 * Most lookups return quietly when a view is missing, but setTitleForTable expects the title text
 * view and the header to exist.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.callback.Callback;
import app.dialog.PosNegDialog;
import app.util.DateTimeUtils;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

public class EditViewHelper {

	/**
	 * Acts only on small phones: gives each header button present equal left and right padding and
	 * zero vertical padding.
	 */
	public static void applyHeaderPadding(Activity activity, int padding, boolean isSmallPhone) {

        DateTimeUtils.logMessage("ISSMALLPHONE " + isSmallPhone);

		if (!isSmallPhone) return;

		View header = activity.findViewById(R.id.header);
		if (header == null) return;

        View btnDelete = header.findViewById(R.id.btnDelete);
        View btnMenu = header.findViewById(R.id.btnMenu);
        View btnShare = header.findViewById(R.id.btnShare);
        View btnDone = header.findViewById(R.id.btnDone);

        if (btnDelete != null) btnDelete.setPadding(padding, 0, padding, 0);
		if (btnMenu != null) btnMenu.setPadding(padding, 0, padding, 0);
        if (btnShare != null) btnShare.setPadding(padding, 0, padding, 0);
        if (btnDone != null) btnDone.setPadding(padding, 0, padding, 0);
	}

	/**
	 * The small layout gets the plain alpha background; other layouts get the grey variant.
	 */
	public static int getAlphaBackground() {
		int alpha5 = R.drawable.bg_shape_app_alpha5;
		int alpha5grey = R.drawable.bg_shape_app_alpha5_grey;

		if (Settings.isSmallLayout()) {
			return alpha5;
		} else {
			return alpha5grey;
		}
	}

	/**
	 * Same small-layout choice as getAlphaBackground, using the faint-border drawables.
	 */
	public static int getFaintBorderBackground() {
		int alpha5 = R.drawable.bg_shape_app_alpha5faintborder;
		int alpha5grey = R.drawable.bg_shape_btn_grey_faintborder2;

		if (Settings.isSmallLayout()) {
			return alpha5;
		} else {
			return alpha5grey;
		}
	}

	public static int getBackgroundColor() {
		return Settings.getBackgroundColor();
	}

	public static int getSelectorBackground() {
		return R.drawable.bg_shape_selector_yellow;
	}

	/**
	 * White in the small layout, mid grey (128, 128, 128) otherwise.
	 */
	public static int getGreyOrWhite() {
		if (Settings.isSmallLayout()) {
			return Color.WHITE;
		} else {
			return Color.rgb(128, 128, 128);
		}
	}

	/**
	 * The resting icon comes from Settings, so it follows the theme, while the pressed image is
	 * always menu_edit_pressed.
	 */
	public static void setMenuButton(Activity activity, final Callback showOverlayAction) {
		ImageView imgView = (ImageView) activity.findViewById(R.id.btnMenu);
		if (imgView == null) return;

		final int icon = Settings.getMenuEditIcon();
		imgView.setImageResource(icon);
		imgView.setOnTouchListener(new ImageTouchFeedbackListener(
				showOverlayAction, icon,
				R.drawable.menu_edit_pressed));
	}

    public static void styleTextView(TextView tv) {
        tv.setTextColor(Settings.getThemeSubtextColor());
        tv.setBackgroundResource(Settings.getEditTextBackgroundDrawable());
    }
    public static void styleTextViewAlt(TextView tv) {
        tv.setTextColor(Settings.getSubtleColor());
        tv.setBackgroundResource(getAlphaBackground());
    }

    /**
     * Wraps shareItem in a Callback, so the share button runs it with the row's table, id, title
     * and body.
     */
    public static void setShareAction(final Activity activity, final AppController m_Settings, final String tableName, final String rowId, final String title, final String body) {

		Callback shareCall = new Callback() {
			@Override
			public void call(Object data) {
				m_Settings.shareItem(tableName, rowId, title, body);
			}
		};
        setShareButton(activity, shareCall);

    }

    public static void setShareButton(Activity activity, Callback shareCall) {
		ImageView imgView = (ImageView) activity.findViewById(R.id.btnShare);
		if (imgView == null) return;

		int res_default = R.drawable.share_edit;
		int res_pressed = R.drawable.share_edit_pressed;
		imgView.setImageResource(res_default);

		imgView.setOnTouchListener(new ImageTouchFeedbackListener(shareCall, null, res_default, res_pressed, TouchFeedbackListener.defaultSlop));
    }

	/**
	 * Tapping delete first runs onDeleteAction, if given, then asks for confirmation, and
	 * confirming runs deleteForeverAction. A status of "deleted" switches the prompt to the
	 * DeleteForever text.
	 */
	public static void setDeleteButton(final Activity activity, final Callback onDeleteAction, final Callback onRestoreAction, final String status, final String deleteMsg, final Callback deleteForeverAction) {
		ImageView imgView = (ImageView) activity.findViewById(R.id.btnDelete);

		final Callback deleteListener = new Callback() {
			@Override
			public void call(Object data) {
				if (onDeleteAction != null) onDeleteAction.call(null);

				boolean isDeleted = status.equals("deleted");
				confirmDelete(activity, isDeleted, deleteMsg, deleteForeverAction);
			}
		};

		if (imgView != null) {
			int btndel_top_bar = R.drawable.btndelete_topbar;
			int btndel_top_bar_pressed = R.drawable.btndelete_topbar_pressed;

			imgView.setOnTouchListener(new ImageTouchFeedbackListener(deleteListener, null, btndel_top_bar, btndel_top_bar_pressed, TouchFeedbackListener.defaultSlop));
		}

		View btnRestore = activity.findViewById(R.id.btnRestore);
		if (btnRestore == null) return;
		// The restore button appears only for a deleted item with a restore action; otherwise it
		// is removed from the layout.
		if (status != null && status.equals("deleted") && onRestoreAction != null) {
			btnRestore.setVisibility(View.VISIBLE);
			int res_default = Settings.getButtonBackground();
			int res_pressed = Settings.getPressedButtonBackground();
			btnRestore.setBackgroundResource(res_default);
			btnRestore.setOnTouchListener(new TouchFeedbackListener(onRestoreAction, res_default, res_pressed));			
		} else {
			btnRestore.setVisibility(View.GONE);
		}
	}

	/**
	 * White box in the small layout, grey box otherwise.
	 */
	public static void styleCheckBox(CheckBox cb) {
		cb.setTextColor(Settings.getSubtleColor());
		int checkbox_grey = R.drawable.checkbox_grey;
		int checkbox_white = R.drawable.checkbox_white;
		int res = checkbox_white;

		if (Settings.isSmallLayout()) {
			res = checkbox_white;
		} else {
			res = checkbox_grey;
		}
		cb.setButtonDrawable(res);
	}

	public static void styleBackground(View about_panel) {
		if (about_panel != null) {
			about_panel.setBackgroundResource(Settings.getDialogGradientRes());
		}
	}

	/**
	 * Maps the table name to a title, falling back to the Task title for unknown names. Both
	 * "assignedtime" and "goal_spans" show TimeSpan.
	 */
	public static void setTitleForTable(Activity activity, String tableName) {
		ImageView btnDelete = (ImageView) activity.findViewById(R.id.btnDelete);
		ImageView btnMenu = (ImageView) activity.findViewById(R.id.btnMenu);
		
		if (btnMenu != null) {
			int res = R.drawable.menu_edit;
			if (Settings.isSmallLayout()) res = R.drawable.menu_edit;
			btnMenu.setImageResource(res);
		}        

		if (btnDelete != null) {
			int res = R.drawable.btndelete_topbar;
			if (Settings.isSmallLayout()) res =  R.drawable.btndelete_topbar;
			btnDelete.setImageResource(res);
		}

		TextView tv = (TextView) activity.findViewById(R.id.TextViewEditTask);
		View v = activity.findViewById(R.id.header);

		String title = activity.getString(R.string.Task);

		// The header gets the new-light colour for theme 6. In the small layout it gets 0, which
		// clears its background. Otherwise it gets the blue highlighter.
		int res = R.color.theme_profi_blue_highlighter;
		if (Settings.theme == 6) {
			res = R.color.new_light_theme;
		} else if (Settings.isSmallLayout()) {
			res = 0;
		}
		if (tableName.equals("tasks")) {
			title = activity.getString(R.string.Task);
			
		} else if (tableName.equals("notes")) {
			title = activity.getString(R.string.Note);
		} else if (tableName.equals("categories")) {
			title = activity.getString(R.string.Category);
		} else if (tableName.equals("goals")) {
			title = activity.getString(R.string.Goal);
		} else if (tableName.equals("appointments")) {
			title = activity.getString(R.string.Appointment);
		} else if (tableName.equals("repeating_appointments")) {
			title = activity.getString(R.string.Occurrence);
		} else if (tableName.equals("assignedtime")) {
			title = activity.getString(R.string.TimeSpan);
		} else if (tableName.equals("subtasks")) {
			title = activity.getString(R.string.SubTask);
		} else if (tableName.equals("goal_spans")) {
			title = activity.getString(R.string.TimeSpan);
		} else if (tableName.equals("progress_reports")) {
			title = activity.getString(R.string.ProgressOverview);
		} else if (tableName.equals("journal")) {
			title = activity.getString(R.string.Diary);
		}
		
		tv.setText(title);
		v.setBackgroundResource(res);
		styleTitleText(tv);
	}

	public static void styleEditText(EditText title) {
		title.setTextColor(Settings.getThemeSubtextColor());
		title.setBackgroundResource(Settings.getWhiteBackground());		
	}
	
	
	/**
	 * Themes 3 and 6 get the underline background; only theme 3 also turns the text white.
	 */
	public static void styleThemeText(TextView tv) {
		if (Settings.theme == 3 || Settings.theme == 6) tv.setBackgroundResource(Settings.getEditTextUnderlineDrawable()); 
		if (Settings.theme == 3) { tv.setTextColor(Color.WHITE); };
	}

	public static void styleTextField (TextView tv) {
		tv.setTextColor(Settings.getThemeSubtextColor());
		tv.setBackgroundResource(Settings.getWhiteBackground());
	}

	/** The accent font (Roboto Medium), for settings that use it. */
	public static void styleAccentText(TextView tv) {
		tv.setTypeface(ViewUtils.getRobotoMedium(tv.getContext()));
	}

	public static void styleSecondaryText(TextView tv) {
		tv.setTextColor(Settings.getBackgroundColor2());
	}

	public static void styleTitleText(TextView tv) {
		tv.setTextColor(Settings.getPanelColorArgb());
	}

	/**
	 * The dialog width follows the window width. Both buttons dismiss the dialog, and the positive
	 * one first runs onConfirmAction.
	 */
	private static void confirmDelete(final Activity activity, final boolean isDeleted, final String deleteMsg, final Callback onConfirmAction) {
		final PosNegDialog dialog = new PosNegDialog(activity, ViewUtils.getWindowWidth(activity));

		String msg = isDeleted ? activity.getString(R.string.DeleteForever) : deleteMsg;
		dialog.create(null, msg, new Callback() {
			public void call(Object data) {
				
				onConfirmAction.call(null);
				dialog.dismiss();
			}
		}, new Callback() {
			public void call(Object data) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
