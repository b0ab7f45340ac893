/*
 * Static helpers that size, style and fill views for screens and dialogs. They convert sp and dp
 * to pixels, size dialogs and panels by tablet size, load and apply cached typefaces, bind sticker
 * images, capture a view as a bitmap and map label keys to English names. The display density and
 * scaled density are cached in static fields the first time they are read, so later calls reuse
 * whichever value was stored first. The typeface cache is a synchronized static map shared by
 * every font helper.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.dialog.PosNegDialog;
import app.model.Position;
import app.util.AppSettings;
import app.util.AppUtils;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewUtils {


    public static void setBulletText(Activity a, int txt) {
        TextView txtMyBullet = (TextView) a.findViewById(R.id.txtMyBullet);
        txtMyBullet.setText(a.getString(txt));
    }


    /**
     * Both views are optional: each is styled only if the activity's layout has it. The shadow
     * view is hidden in any non-light theme. The top part gets a gradient in the light theme, a
     * color resource when the theme is 1, and otherwise the background resource of the current
     * theme.
     */
    public static void styleActionBarShadow(Activity a) {
        View shadow = a.findViewById(R.id.actionbar_shadow);

        if (shadow != null) {
            if (!Settings.isLightTheme()) {
                shadow.setVisibility(View.GONE);
            }
        }

        View topPart = (View) a.findViewById(R.id.actionbar_shadow_toppart);

        if (topPart != null) {
            int resource;
            if (Settings.isLightTheme()) {
                resource = R.drawable.gradient_topbar_shadow_newlight;
            } else {
                if (Settings.theme == 1) {
                    resource = R.color.theme_profi_secondary_light;
                } else {
                    topPart.setBackgroundResource(R.drawable.gradient_topbar_shadow);
                    resource = Settings.getThemeBackgroundRes();
                }
            }

            topPart.setBackgroundResource(resource);
        }
    }


    /**
     * Shows a two-button dialog with msg and the pro-version string. When openFreemium is true,
     * both confirming and cancelling the dialog (for example with Back) lead to the freemium
     * screen. The negative callback is null.
     */
    public static void showProFeatureDialog(final Activity a, final String msg,
                                      final boolean openFreemium) {
        final PosNegDialog dialog = new PosNegDialog(a);

        String body = a.getString(R.string.GetThisFeatureWIthTheProVersion);
        Callback posCB = new Callback() {

            @Override
            public void call(Object param) {
                dialog.dismiss();
                if (openFreemium) {
                    AppController appController = new AppController(a);
                    appController.openFreemium();
                }
            }
        };



       // Cancelling does not go through the positive callback, so the freemium screen is opened
       // here as well to handle both exits.
       dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.e("", "ON CANCEL");
                    if (openFreemium) {
                        AppController appController = new AppController(a);
                        appController.openFreemium();
                    }
                }
        });

        dialog.create(msg, body, posCB,
                null);
        dialog.show();
    }


    /**
     * A null sticker hides the holder. Otherwise the image comes from pickRank. In classification
     * mode a rank of -1 gives the holder a white rounded background; every other case clears the
     * background with resource 0.
     */
    private static void bindSticker(Position sticker, View v, boolean isClassification) {
        View llStickerHolder = v.findViewById(R.id.llStickerHolder);
        ImageView img = (ImageView) v.findViewById(R.id.imgSticker);

        boolean isSticker = sticker != null;

        if (isSticker) {
            llStickerHolder.setVisibility(View.VISIBLE);

            int resource = sticker.pickRank(isClassification);
            img.setImageResource(resource);

            if (isClassification && resource == -1) {
                llStickerHolder.setBackgroundResource(R.drawable.bg_shape_white_5corner);
            } else {
                llStickerHolder.setBackgroundResource(0);

            }
        } else {
            llStickerHolder.setVisibility(View.GONE);
        }
    }


    /**
     * -1 means not yet read. Once set from the first context, it is never refreshed.
     */
    static float scaledDensity = -1;

    /**
     * Truncates rather than rounds; with a scaled density of 1.5, 13 sp gives 19.5 and returns 19.
     */
    public static int spToPx(Context context, int size) {
        if (scaledDensity == -1) {
            scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        }

        return (int) (size * scaledDensity);
    }


    /**
     * Loads the sticker through StickerPicker from the database, while bindStickerFromList
     * searches an in-memory list. Both then apply the same binding rules.
     */
    public static void bindStickerFromPicker(String keyTag, String keyRank,
                                             EgoTimerDatabase eDb, Context context,
                                             View v, boolean isClassification) {
        Position sticker = StickerPicker.loadSticker(keyTag, keyRank, eDb,
                context);
        bindSticker(sticker, v, isClassification);
    }

    public static void bindStickerFromList(String keyTag, String keyRank,
                                           List<Position> data, View v, boolean isClassification) {
        Position sticker = StickerPicker.findSticker(data, keyTag, keyRank);
        bindSticker(sticker, v, isClassification);
    }

    /**
     * Does nothing unless isDialogFragment is set and the screen is seven or ten inch. On seven
     * inch, 150 is taken off first, so 800 becomes 650. The dialog must already have a window.
     */
    public static void setDialogWidth(Activity a, Dialog dialog, boolean isDialogFragment, int width) {

        if (isDialogFragment) {
            DeviceUtils.ScreenSize screenSize = DeviceUtils.getScreenSize(a);

            if (screenSize == DeviceUtils.ScreenSize.TenInch || screenSize == DeviceUtils.ScreenSize.SevenInch) {

                if (screenSize == DeviceUtils.ScreenSize.SevenInch) {
                    width -= 150;
                }

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // Copying the current attributes keeps gravity, flags and height, so only the
                // width changes.
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = width;
                dialog.getWindow().setAttributes(lp);

            }
        }
    }






    // Converts a dp value to pixels for the given density
    public static int scaleByDensity(float density, int px) {
        // Adding 0.5 before the int cast rounds to nearest for positive values: density 1.5 and 5
        // give 7.5 + 0.5 = 8.
        return (int) (px * density + 0.5f);
    }

    /**
     * Shares the cached density field with getDensity, which reads it from display metrics.
     * Whichever of the two runs first fills the field, and that value is kept.
     */
    public static int dpToPx(Activity a, int dp) {
        if (density == -1) {
            density = DeviceUtils.getScreenDensity(a);
        }
        return (int) (dp * density + 0.5f);
    }




    /**
     * Codes 1, 2 and 3 pick their own drawables. Any other code, including 0 or a negative value,
     * falls back to the last one.
     */
    public static int getAccentBackgroundRes(int colorCode) {
        if (colorCode == 1) {
            return R.drawable.bg_shape_app_green_newlight_bb;
        } else if (colorCode == 2) {
            return R.drawable.bg_shape_app_brown_newlight_bb;
        } else if (colorCode == 3) {
            return R.drawable.bg_shape_app_red_newlight_bb;

        } else {
            return R.drawable.bg_shape_app_blue_newlight;
        }

    }


    /**
     * Keyed by asset path. Access goes through synchronized blocks on the map itself.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();

    /**
     * A path that is missing, or that maps to null, is loaded from assets. A load failure stores
     * Typeface.DEFAULT under that path, so later calls return the default without retrying.
     * Repeated calls with the same path return the same instance.
     */
    public static Typeface loadTypeface(Context context, String assetName) {
        synchronized (typefaceCache) {
            if (!typefaceCache.containsKey(assetName) || typefaceCache.get(assetName) == null) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), assetName);
                    typefaceCache.put(assetName, t);
                } catch (Exception e) {
                    e.printStackTrace();
                    typefaceCache.put(assetName, Typeface.DEFAULT);
                    return Typeface.DEFAULT;
                }
            }

            return typefaceCache.get(assetName);
        }
    }


    /**
     * -1 means not yet read. The first value stored is returned for the rest of the process.
     */
    private static float density = -1;
    public static float getDensity(Context context) {
        if (density == -1) {
            density = context.getResources().getDisplayMetrics().density;
        }
        return density;
    }

    /**
     * Uses Display.getSize when DeviceUtils says it is supported and the older getHeight
     * otherwise. Both give the default display's height in pixels.
     */
    public static int getScreenHeight(Activity a) {
        Display display = a.getWindowManager().getDefaultDisplay();
        int screenHeight;
        if (DeviceUtils.isDisplaySizeSupported()) {
            Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;
        } else {
            screenHeight = display.getHeight();
        }
        return screenHeight;
    }

    public static int getWindowWidth(Activity a) {
        return AppUtils.getWindowWidth(a);
    }

    public static int getScreenWidth(Activity a) {
        Point size = new Point();
        a.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    public static int dpToPx(float density, int dp) {
        return scaleByDensity(density, dp);
    }

    public static int scaleDp(float density, int dp) {
        return scaleByDensity(density, dp);
    }

    public static Typeface getTypeface(Activity a) {
        return getRobotoRegular(a);
    }

    public static Typeface getBoldTypeface(Activity a) {
        return getRobotoBold(a);
    }

    public static void styleTextView(TextView tv) {
        EditViewHelper.styleTextView(tv);
    }

    /** One of the item background drawables, by index. */
    public static int getColorResource(int index) {
        return DateTimeUtils.getBackgroundDrawable(index, false);
    }

    /** Same as setDialogWidth. */
    public static void resizeDialog(Activity a, Dialog dialog, boolean isDialogFragment, int width) {
        setDialogWidth(a, dialog, isDialogFragment, width);
    }

    /**
     * The size is converted with spToPx, so it uses the cached scaled density. The sample string
     * has both tall capitals and letters that drop below the baseline, so the measured bounds
     * cover ascent plus descent for that typeface.
     */
    public static int measureTextHeight(Context c, int ts, Typeface tf) {
        int h = 0;

        int thisW = spToPx(c, ts);
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(tf);
        paint.setTextSize(thisW);

        Rect rect = new Rect();
        paint.getTextBounds("WqpZ", 0, 4, rect);

        h = rect.height();
        return h;
    }

    public static Typeface getRobotoBold(Context c) {
        Typeface tf = loadTypeface(c, "fonts/roboto_bold.ttf");
        return tf;
    }


    public static Typeface getRobotoMedium(Context c) {
        Typeface tf = loadTypeface(c, "fonts/roboto_medium.ttf");
        return tf;
    }

    public static Typeface getRobotoRegular(Context c) {
        Typeface tf = loadTypeface(c, "fonts/roboto_regular.ttf");
        return tf;
    }


    /**
     * Phones return width unchanged. Seven inch takes off 150 in portrait and 300 in landscape;
     * ten inch takes off 300 and 600. For example, 1200 on a ten-inch screen in landscape returns
     * 600.
     */
    public static int adjustForTablet(Activity a, int width) {
        boolean isLandscape = DeviceUtils.isLandscape(a);
        DeviceUtils.ScreenSize screenSize = DeviceUtils.getScreenSize(a);



        if (screenSize == DeviceUtils.ScreenSize.TenInch || screenSize == DeviceUtils.ScreenSize.SevenInch) {
            if (screenSize == DeviceUtils.ScreenSize.SevenInch) {
                if (isLandscape) {
                    width -= 300;
                } else {
                    width -= 150;
                }
            } else if (screenSize == DeviceUtils.ScreenSize.TenInch) {

                if (isLandscape) {
                    width -= 600;
                } else {
                    width -= 300;
                }
            }

        }

        return width;
    }



    public static void applyDefaultLinkColor(TextView textView) {


        int darkThemeColor = Color.parseColor("#b84343");

        int lightSmallThemeColor = Color.parseColor("#e2e8fc");

        // The first color is used only when Settings reports a small layout; every other layout
        // uses the second.
        int color = Settings.isSmallLayout() ? lightSmallThemeColor : darkThemeColor;

        linkifyWithColor(textView, color);

    }

    /**
     * Sets the color before Linkify adds spans, so links found in the current text get that color.
     * Only web URLs are linked.
     */
    public static void linkifyWithColor(TextView textView, int l) {
        textView.setLinkTextColor(l);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
    }



    /**
     * Forces a measure and layout at the view's current width and height with exact specs, then
     * draws it into a new ARGB_8888 bitmap. A view with zero width or height makes createBitmap
     * throw; the catch then leaves the result null, so callers must handle null.
     */
    public static Bitmap captureViewBitmap(View v) {

        Bitmap returnedBitmap = null;

        try {
            int width = v.getWidth();
            int height = v.getHeight();

            Rect viewRect = new Rect();
            viewRect.set(0, 0, width, height);
            returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);

            int widthSpec = View.MeasureSpec.makeMeasureSpec(viewRect.width(),
                    View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(viewRect.height(),
                    View.MeasureSpec.EXACTLY);

            v.measure(widthSpec, heightSpec);
            v.layout(0, 0, viewRect.width(), viewRect.height());

            v.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnedBitmap;
    }

    public static void setViewBackground(View v, Drawable d) {
        v.setBackground(d);
    }

    /**
     * Walks the tree depth first, setting the typeface on every TextView, including subclasses
     * such as Button and EditText. An exception is printed and ends the walk from that point
     * rather than reaching the caller.
     */
    public static void applyTypefaceRecursive(Typeface typeFace, View parent) {
        try {
            if (parent instanceof ViewGroup){
                ViewGroup group = (ViewGroup)parent;
                for (int i = 0; i < group.getChildCount(); i++){
                    applyTypefaceRecursive(typeFace, group.getChildAt(i));
                }
            }else if(parent instanceof TextView ){
                ((TextView)parent).setTypeface(typeFace);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the label has no text, and the label unchanged when the app language is not
     * English. "myLife" must match exactly, while the other keys ignore case, so "MYMONEY" becomes
     * "Money". Unknown labels are returned as given.
     */
    public static String translateLabel(String label) {
        if (!AppUtils.hasText(label)) return "";
        if (!AppUtils.isEnglishLanguage()) {
            return label;
        }

        String s;
        if (label.equals("myLife")) {
            s = "My life";
        } else if (label.equalsIgnoreCase("myBeloved")) {
            s = "People";
        } else if (label.equalsIgnoreCase("myMoney")) {
            s = "Money";
        } else if (label.equalsIgnoreCase("myBody")) {
            s = "Body";
        } else if (label.equalsIgnoreCase("myMind")) {
            s = "Mind";
        } else if (label.equalsIgnoreCase("myMuscles")) {
            s = "Muscles";
        } else if (label.equalsIgnoreCase("myStamina")) {
            s = "Stamina";
        } else if (label.equalsIgnoreCase("myFlexibility")) {
            s = "Flexibility";
        } else if (label.equalsIgnoreCase("myWeight")) {
            s = "Weight";
        } else if (label.equalsIgnoreCase("Nutrition")) {
            s = "Nutrition";
        } else if (label.equalsIgnoreCase("myIncome")) {
            s = "Income";
        } else if (label.equalsIgnoreCase("mySavings")) {
            s = "Savings";
        } else if (label.equalsIgnoreCase("myDebt")) {
            s = "Debt";
        } else if (label.equalsIgnoreCase("myInvestments")) {
            s = "Investments";
        } else if (label.equalsIgnoreCase("myFriends")) {
            s = "Friends";
        } else if (label.equalsIgnoreCase("myPartner")) {
            s = "Partner";
        } else if (label.equalsIgnoreCase("myFamily")) {
            s = "Family";
        } else if (label.equalsIgnoreCase("myAttitude")) {
            s = "Attitude";
        } else if (label.equalsIgnoreCase("myFears")) {
            s = "Fears";
        } else if (label.equalsIgnoreCase("myAddictions")) {
            s = "Addictions";
        } else {
            s = label;
        }
        return s;
    }

    public static void setMediumTypeface(TextView tv, Context context) {
        // Uses the application context, so the cached typeface is not tied to the caller's
        // activity.
        Typeface t = ViewUtils.loadTypeface(context.getApplicationContext(), "fonts/roboto_medium.ttf");
        tv.setTypeface(t);
    }

    /**
     * Applies only when b is true and v is not null. It replaces the view's layout params with a
     * 500 dp square and sets the same minimum height.
     */
    public static void setFixedSquareSize(boolean b, View v, Activity a) {
        if (b && v != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPx(a, 500), dpToPx(a, 500)); //Width , Height
            v.setLayoutParams(layoutParams);

            v.setMinimumHeight(dpToPx(a, 500));
        }
    }

    /**
     * Does nothing unless side margins are enabled. Tablets get 160 dp and other devices 50 dp, so
     * at density 2 that is 320 or 100 px. Either view may be null, but a non-null view must
     * already have LinearLayout params or the cast throws.
     */
    public static void setHorizontalMargins(View llBottomPart, View canvasPanelView, AppSettings appSettings, Activity a) {
        if (!appSettings.useSideMargins()) return;

        boolean isTab = new DeviceUtils(a).isTablet();

        int m = dpToPx(a, isTab ? 160 : 50);

        if (llBottomPart != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llBottomPart.getLayoutParams();
            layoutParams.leftMargin = m;
            layoutParams.rightMargin = m;
            // Setting the modified params back makes the view request a new layout with the
            // margins.
            llBottomPart.setLayoutParams(layoutParams);
        }

        if (canvasPanelView != null) {
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) canvasPanelView.getLayoutParams();

            layoutParams2.leftMargin = m;
            layoutParams2.rightMargin = m;
            canvasPanelView.setLayoutParams(layoutParams2);
        }


    }

    /**
     * Uses the same switch and the same 160 or 50 dp as setHorizontalMargins, but applies the
     * value as left and right padding. The view's top and bottom padding are kept.
     */
    public static void setHorizontalPadding(View v, AppSettings appSettings, Activity a) {
        if (!appSettings.useSideMargins()) return;

        boolean isTab = new DeviceUtils(a).isTablet();
        int p = dpToPx(a, isTab ? 160 : 50);

        v.setPadding(p, v.getPaddingTop(), p, v.getPaddingBottom());

    }
}
