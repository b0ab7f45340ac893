/*
 * Builds a dialog with an optional title and one tappable row for each given string. create (or
 * build) fills the row container and returns the Dialog, and show, dismiss and cancel then act on
 * that stored instance. Each row gets touch feedback from TouchFeedbackListener and passes its
 * zero-based index to the caller's callback. Icon mode, the icon list, the cancel listener and the
 * row text size are read while create builds the dialog, so their setters have to be called before
 * it. In icon mode every row shows icons.get(index) beside smaller text.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.DateTimeUtils;

import java.util.List;

public class ItemsDialog {

    Context context;
    float density;
    LayoutInflater inflater;
    Dialog dialog;

    /**
     * Pixel paddings computed once in the constructor from 15, 25, 10 and 5 dp.
     */
    int largePadding;
    int xlPadding;
    int smallPadding;
    int tinyPadding;

    /**
     * highlightColor holds a colour resource id rather than a colour value, which is why it is
     * only ever passed to setBackgroundResource and TouchFeedbackListener.
     */
    int highlightColor;
    int accentColor;
    int textColor;
    Typeface typeface;

    DialogInterface.OnCancelListener cancelListener;

    LinearLayout container;

    /**
     * Indexed by item position and read only when useIcons is true; it needs at least as many
     * entries as there are items.
     */
    List<Integer> icons;

    boolean useIcons = false;
    /**
     * Both sizes are in sp; setTitleTextSize changes largeTextSize, which sizes the plain-row
     * text, not the dialog title.
     */
    int largeTextSize = 22;
    int smallTextSize = 20;

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel, e.g. 15 dp at density
     * 1.5 gives 22.5 + 0.5 = 23.0, so 23 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * density + 0.5f);
    }

    public ItemsDialog(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        largePadding = dpToPx(15);
        xlPadding = dpToPx(25);
        smallPadding = dpToPx(10);
        tinyPadding = dpToPx(5);

        highlightColor = R.color.GhostWhite;
        accentColor = Settings.getSelectorColorRes();
        textColor = Settings.getDisabledIconColor();
        typeface = ViewUtils.getRobotoRegular(context);
    }

    private View createDivider() {

        View divider = new View(context);
        divider.setBackgroundColor(Color.LTGRAY);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
        divider.setLayoutParams(params);
        return divider;
    }

    private ImageView createIcon(int resId) {

        ImageView iconView = new ImageView(context);
        iconView.setImageResource(resId);
        return iconView;
    }

    /**
     * Plain rows are vertical so their divider sits inside the row, under the text; the last row
     * gets none.
     */
    private View createRow(final int position, String title, final Callback callback, boolean isLast) {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setBackgroundResource(highlightColor);
        // The wrapper ignores the data that TouchFeedbackListener passes and sends the captured
        // position instead, so callers always receive the row index.
        layout.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void invoke(Object data) {
                callback.invoke(position);
            }
        }, null, highlightColor, accentColor, TouchFeedbackListener.defaultSlop));

        TextView titleTextView = createLargeText(title);
        layout.addView(titleTextView);

        if (!isLast) {
            layout.addView(createDivider());
        }

        return layout;
    }

    /**
     * Icon rows hold no divider of their own; addItems places separate divider views between them
     * in the container.
     */
    private View createIconRow(final int position, String title, final Callback callback) {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setPadding(smallPadding, 0, smallPadding, 0);
        layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        layout.setBackgroundResource(highlightColor);
        layout.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void invoke(Object data) {
                callback.invoke(position);
            }
        }, null, highlightColor, accentColor, TouchFeedbackListener.defaultSlop));

        // The icon list must have an entry at this position; a null or shorter list throws here.
        layout.addView(createIcon(icons.get(position)));
        TextView titleTextView = createSmallText(title);
        layout.addView(titleTextView);

        return layout;
    }

    private TextView createLargeText(String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(largePadding, largePadding, largePadding, largePadding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize);
        textView.setTextColor(textColor);
        textView.setTypeface(typeface);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        return textView;
    }

    private TextView createSmallText(String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
        textView.setTextColor(textColor);
        textView.setTypeface(typeface);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        return textView;
    }

    /**
     * Example with three items: in plain mode the container gets rows 0 and 1 with built-in
     * dividers and row 2 without one. In icon mode it gets row, divider, row, divider, row, so
     * five children.
     */
    private void addItems(String[] items, Callback callback) {
        int length = items.length;
        for (int i = 0; i < length; i++) {
            String title = items[i];
            Log.d("ITEMSDIALOG", "SET ITEMS " + title);

            boolean isLast = i == length - 1;

            View row;
            if (useIcons) {
                row = createIconRow(i, title, callback);
            } else {
                row = createRow(i, title, callback, isLast);
            }
            container.addView(row);

            if (!isLast && useIcons) {
                container.addView(createDivider());
            }
        }
    }

    /**
     * cancel fires the cancel listener attached in create, while dismiss does not; both need
     * create to have run first.
     */
    public void cancel() {
        dialog.cancel();
    }

    /** Same as create, for callers that build and show in one chain. */
    public Dialog build(String title, String[] items, Callback callback) {
        return create(title, items, callback);
    }

    public void setShowIcons(boolean useIcons) {
        setUseIcons(useIcons);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * The title bar is hidden when the title is empty, but its header background is set either
     * way.
     */
    public Dialog create(String title, String[] items, Callback callback) {

        View dialogView = inflater.inflate(R.layout.dialog_items, null);
        dialogView.setBackgroundResource(Settings.getDialogGradient());
        View llTitle = dialogView.findViewById(R.id.llTitle);

        TextView txt = (TextView) dialogView.findViewById(R.id.txtTitle);
        int vis = View.GONE;
        if (DateTimeUtils.isNotEmpty(title)) {
            vis = View.VISIBLE;
            txt.setText(title);
            txt.setTypeface(ViewUtils.getRobotoMedium(context));
        }
        llTitle.setVisibility(vis);

        llTitle.setBackgroundResource(Settings.getDialogHeaderRes());

        if (Settings.isLightTheme()) {
            txt.setTextColor(Settings.getTextColorGrey());
        }

        // The container must be assigned before addItems, because every row is appended to it.
        container = (LinearLayout) dialogView.findViewById(R.id.llHolder);

        addItems(items, callback);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(dialogView);

        // Only a listener set before create is attached; setting one afterwards leaves the current
        // dialog unchanged.
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }

        return dialog;
    }

    public void setIcons(List<Integer> icons) {
        this.icons = icons;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setTitleTextSize(int titleTextSize) {
        this.largeTextSize = titleTextSize;
    }

    public void setUseIcons(boolean useIcons) {
        this.useIcons = useIcons;
    }

    /**
     * Needs create or build to have run, since dialog is null until then.
     */
    public void show() {
        dialog.show();
    }


}
