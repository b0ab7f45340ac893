package app.util;

import android.graphics.Color;

/** A colour seen as HSV: its brightness (value) can be read and set. */
public class MonthAppCallback {
    private final float[] hsv = new float[3];
    private final int alpha;

    public MonthAppCallback(int color) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
    }

    /** Brightness (HSV value) in 0..1. */
    public float getBrightness() {
        return hsv[2];
    }

    /** The colour with its brightness set to the given value (0..1), hue and saturation kept. */
    public int scale(float brightness) {
        float[] out = {hsv[0], hsv[1], Math.max(0f, Math.min(1f, brightness))};
        return Color.HSVToColor(alpha, out);
    }

    /** True when the alpha (0..1) and the components (0..255) are in range. */
    public static boolean isValidColor(float alpha, int red, int green, int blue) {
        return alpha >= 0 && alpha <= 1 && red >= 0 && red <= 255 && green >= 0 && green <= 255
                && blue >= 0 && blue <= 255;
    }
}
