package app.recurrence;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.selnevik.egoTimer.EgoTimerDatabase;

import app.util.DateTimeUtils;

/**
 * The colours an entry is drawn with: its background drawables and a text colour that reads on
 * them.
 */
public class EventColor {

    public int color;
    public int colorCode;
    public int backgroundColor;
    public int fontColor;
    public int textColor;
    public boolean dark;
    public boolean displayed;
    public Drawable res;
    public Drawable resShape;

    /**
     * colorText is a colour ("#rrggbb" or an int); when it is empty the colours of the calendar
     * calendarId (or else source) are taken. Agenda style rounds the corners by corner px, a
     * widget entry gets no outline.
     */
    public static EventColor create(Context context, EgoTimerDatabase db, String colorText, String source,
            String calendarId, boolean providerColor, boolean agendaStyle, int strokePx, int cornerPx, boolean widget) {
        EventColor ec = new EventColor();
        String fg = null;
        if (!DateTimeUtils.isNotEmpty(colorText)) {
            String ref = DateTimeUtils.isNotEmpty(calendarId) ? calendarId : source;
            if (DateTimeUtils.isNotEmpty(ref) && !"repeat".equals(ref)) {
                String[] colors = db.getCalendarColors(ref);
                colorText = colors[0];
                fg = colors[1];
            }
        }
        ec.color = DateTimeUtils.isNotEmpty(colorText) ? DateTimeUtils.parseColorOrDefault(colorText) : Color.BLUE;
        if (providerColor) {
            ec.color |= 0xff000000;
        }
        ec.colorCode = ec.color;
        ec.backgroundColor = ec.color;
        ec.dark = DateTimeUtils.isDarkColor(ec.color);
        ec.fontColor = DateTimeUtils.isNotEmpty(fg) ? DateTimeUtils.parseColorOrDefault(fg) : (ec.dark ? Color.WHITE : Color.BLACK);
        ec.textColor = ec.fontColor;
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(ec.color);
        if (agendaStyle) {
            fill.setCornerRadius(cornerPx);
        }
        ec.res = fill;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ec.color);
        shape.setCornerRadius(cornerPx);
        if (!widget) {
            shape.setStroke(strokePx, ec.dark ? Color.WHITE : Color.DKGRAY);
        }
        ec.resShape = shape;
        return ec;
    }

    public static EventColor createEventColor(Context context, EgoTimerDatabase db, String colorText, String source,
            String calendarId, boolean providerColor, boolean agendaStyle, int strokePx, int cornerPx, boolean widget) {
        return create(context, db, colorText, source, calendarId, providerColor, agendaStyle, strokePx, cornerPx, widget);
    }
}
