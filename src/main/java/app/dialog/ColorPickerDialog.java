/*
 * Builds a color-choosing dialog in one of two forms: a fixed grid of preset buttons taken from
 * the layout (buildDialog), or rows of three swatches made from a list of entries
 * (buildDialogFromList). A press turns a button orange-red. A release stores the choice in shared
 * fields, notifies the listener given to the build method, and dismisses the dialog. Callers then
 * read the choice through the getters. Set the cancel and default listeners before building,
 * because each build copies them into a new Dialog, and show needs a build first.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.ui.PreferenceEntry;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.DateTimeUtils;

import app.callback.Callback;

import java.util.List;

public class ColorPickerDialog {
    /**
     * Replaced by each build method; the touch handlers and the default button dismiss whichever
     * dialog was built last.
     */
    Dialog dialog;
    Context context;
    float density;
    LayoutInflater inflater;

    int accentColor;
    int borderColor;
    int swatchBackground;
    Typeface typeface;

    Callback colorListener;
    DialogInterface.OnCancelListener cancelListener;

    /**
     * Five density-scaled units, used as each swatch's left margin and as the padding on every
     * side of a row.
     */
    int padding;

    /**
     * True gives twelve presets from the color palette and a possible default button; false gives
     * eight presets from the background drawables and always hides the default button.
     */
    boolean fullPalette = true;

    /**
     * Stays -1 until a preset button is released, and selectedItem stays null until a list swatch
     * is released.
     */
    int selectedIndex = -1;
    int selectedColor = Color.BLACK;
    PreferenceEntry selectedItem;

    Callback defaultListener;

    /**
     * A press paints the button OrangeRed. Any action other than press or release, such as a move
     * or cancel, restores the button's own resource. Returning true on every event keeps the rest
     * of the gesture coming to this button, so the release is seen.
     */
    private void bindPresetTouch(View button, final int[] colors, final int index) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int backgroundRes;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    backgroundRes = R.color.OrangeRed;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Restores the button before dismissing, stores both the index and the
                    // resource id at that index, then notifies the listener.
                    v.setBackgroundResource(colors[index]);
                    selectedIndex = index;
                    selectedColor = colors[selectedIndex];
                    if (colorListener != null) {
                        // Passes null, so the listener must read getSelectedIndex or
                        // getSelectedColor to learn the choice.
                        colorListener.onCallback(null);
                    }
                    dialog.dismiss();
                    return true;
                } else {
                    backgroundRes = colors[index];
                }
                v.setBackgroundResource(backgroundRes);
                return true;
            }
        });
    }

    /**
     * Works like bindPresetTouch, but the entry's value is applied as a color rather than as a
     * resource, and the entry itself is passed to the listener.
     */
    private void bindSwatchTouch(View button, final PreferenceEntry entry) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.color.OrangeRed);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(entry.getValue());
                    selectedItem = entry;
                    if (colorListener != null) {
                        colorListener.onCallback(entry);
                    }
                    dialog.dismiss();
                } else {
                    v.setBackgroundColor(entry.getValue());
                }
                return handled;
            }
        });
    }

    /**
     * A width of 0 with weight 1 inside a row whose weight sum is 3 gives each swatch one third of
     * the row; -1 is MATCH_PARENT for the height.
     */
    private View createSwatch(PreferenceEntry entry) {
        View button = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1);
        params.weight = 1.0f;
        params.leftMargin = padding;
        button.setLayoutParams(params);
        button.setBackgroundColor(entry.getValue());
        bindSwatchTouch(button, entry);
        return button;
    }

    /**
     * The weight sum stays 3 even when a row holds fewer swatches. A last row with one entry
     * therefore fills only its first third and leaves the rest empty.
     */
    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new LinearLayout.LayoutParams(-1, DateTimeUtils.scaleDimension(50, density)));
        row.setWeightSum(3.0f);
        row.setPadding(padding, padding, padding, padding);
        return row;
    }


    /**
     * Reads density, inflater and theme colors once, so later theme changes do not affect this
     * instance.
     */
    public ColorPickerDialog(Context context, boolean fullPalette) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.swatchBackground = R.color.GhostWhite;
        this.accentColor = Settings.getSelectorColorRes();
        this.borderColor = Settings.getDisabledIconColor();
        this.typeface = ViewUtils.getRobotoRegular(context);

        this.fullPalette = fullPalette;
        padding = DateTimeUtils.scaleDimension(5, density);
    }

    private void setColorListener(Callback listener) {
        colorListener = listener;
    }

    /**
     * Treats selectedColor as a color resource id and resolves it against the context. If that
     * lookup throws, it prints the stack trace and returns Color.BLUE instead.
     */
    public int getSelectedColor() {
        int resolved;
        try {
            resolved = ContextCompat.getColor(context, selectedColor);
        } catch (Exception ex) {
            // selectedColor is not a valid color resource
            ex.printStackTrace();
            resolved = Color.BLUE;
        }
        return resolved;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public PreferenceEntry getSelectedItem() {
        return selectedItem;
    }

    /**
     * The palette array needs at least 8 entries, or 12 in full mode; fewer would throw
     * ArrayIndexOutOfBoundsException when the buttons are filled.
     */
    public Dialog buildDialog(Callback listener) {
        setColorListener(listener);
        View root = inflater.inflate(R.layout.dialog_color_picker, null);

        int[] colors = DateTimeUtils.getColorPalette();
        if (!fullPalette) {
            colors = DateTimeUtils.getBackgroundDrawables();
        }

        View btn1 = root.findViewById(R.id.btn1);
        View btn2 = root.findViewById(R.id.btn2);
        View btn3 = root.findViewById(R.id.btn3);
        View btn4 = root.findViewById(R.id.btn4);
        View btn5 = root.findViewById(R.id.btn5);
        View btn6 = root.findViewById(R.id.btn6);
        View btn7 = root.findViewById(R.id.btn7);
        View btn8 = root.findViewById(R.id.btn8);
        View btn9 = root.findViewById(R.id.btn9);
        View btn10 = root.findViewById(R.id.btn10);
        View btn11 = root.findViewById(R.id.btn11);
        View btn12 = root.findViewById(R.id.btn12);

        // The first eight buttons are filled and bound in both modes; only btn9 to btn12 depend on
        // the mode.
        btn1.setBackgroundResource(colors[0]);
        btn2.setBackgroundResource(colors[1]);
        btn3.setBackgroundResource(colors[2]);
        btn4.setBackgroundResource(colors[3]);
        btn5.setBackgroundResource(colors[4]);
        btn6.setBackgroundResource(colors[5]);
        btn7.setBackgroundResource(colors[6]);
        btn8.setBackgroundResource(colors[7]);
        bindPresetTouch(btn1, colors, 0);
        bindPresetTouch(btn2, colors, 1);
        bindPresetTouch(btn3, colors, 2);
        bindPresetTouch(btn4, colors, 3);
        bindPresetTouch(btn5, colors, 4);
        bindPresetTouch(btn6, colors, 5);
        bindPresetTouch(btn7, colors, 6);
        bindPresetTouch(btn8, colors, 7);

        if (fullPalette) {
            btn9.setBackgroundResource(colors[8]);
            btn10.setBackgroundResource(colors[9]);
            btn11.setBackgroundResource(colors[10]);
            btn12.setBackgroundResource(colors[11]);
            bindPresetTouch(btn9, colors, 8);
            bindPresetTouch(btn10, colors, 9);
            bindPresetTouch(btn11, colors, 10);
            bindPresetTouch(btn12, colors, 11);
        } else {
            // INVISIBLE, so btn9 keeps its space in the layout, while GONE removes btn10 to btn12.
            btn9.setVisibility(View.INVISIBLE);
            btn10.setVisibility(View.GONE);
            btn11.setVisibility(View.GONE);
            btn12.setVisibility(View.GONE);
        }

        // The default button appears only when setDefaultListener ran before this call and the
        // full palette is in use; the later fullPalette check overrides the listener check.
        View defaultButton = root.findViewById(R.id.btnDefaultColor);
        if (defaultListener != null) {
            defaultButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
                public void onCallback(Object o) {
                    // Passes null; the callback wrapped here calls the default listener and then
                    // dismisses the dialog.
                    defaultListener.onCallback(null);
                    dialog.dismiss();
                }
            }, Settings.getDialogButtonBackground(), R.drawable.bg_shape_orange_5corner));
        } else {
            defaultButton.setVisibility(View.GONE);
        }

        if (!fullPalette) {
            defaultButton.setVisibility(View.GONE);
        }
        // The cancel listener is read now, so setting it after the build does not reach this
        // dialog.
        dialog = new Dialog(context);
        DialogInterface.OnCancelListener onCancelListener = cancelListener;
        if (onCancelListener != null) {
            dialog.setOnCancelListener(onCancelListener);
        }
        // Android requires window features to be requested before setContentView, so these two
        // calls must stay in this order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        return dialog;
    }

    /**
     * Empties llHolder, the container of the layout's preset buttons, and starts a new row at
     * every index divisible by three. Seven entries give rows of 3, 3 and 1 at indexes 0, 3 and 6.
     * An empty list leaves the dialog with no swatches.
     */
    public Dialog buildDialogFromList(List<PreferenceEntry> availableColors, Callback listener) {
        setColorListener(listener);
        View root = inflater.inflate(R.layout.dialog_color_picker, null);
        ViewGroup container = (ViewGroup) root.findViewById(R.id.llHolder);
        container.removeAllViews();
        int index = 0;
        LinearLayout currentRow = null;
        for (PreferenceEntry entry : availableColors) {
            if (index % 3 == 0) {
                currentRow = createRow();
                container.addView(currentRow);
            }
            // A row is always created at index 0 first, so this holds for every entry.
            if (currentRow != null) {
                currentRow.addView(createSwatch(entry));
            }
            index++;
        }
        View defaultButton = root.findViewById(R.id.btnDefaultColor);
        if (defaultListener != null) {
            defaultButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
                public void onCallback(Object o) {
                    defaultListener.onCallback(null);
                    dialog.dismiss();
                }
            }, Settings.getDialogButtonBackground(), R.drawable.bg_shape_orange_5corner));
        } else {
            defaultButton.setVisibility(View.GONE);
        }
        if (!fullPalette) {
            defaultButton.setVisibility(View.GONE);
        }
        dialog = new Dialog(context);
        DialogInterface.OnCancelListener onCancelListener = cancelListener;
        if (onCancelListener != null) {
            dialog.setOnCancelListener(onCancelListener);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        return dialog;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setDefaultListener(Callback listener) {
        this.defaultListener = listener;
    }

    /**
     * Needs a build method to have run first, since the dialog field is only set there.
     */
    public void show() {
        dialog.show();
    }
}
