package quran.tilawatequran.islamsobhimp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Resolves layout and theme values for the screens.
 */
public class ThemeResolver {
    // The smallest width, in dp, of a wide layout and the width of a grid's reference row.
    private static final int WIDE_LAYOUT_DP = 600;

    public static boolean isWideLayout(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= WIDE_LAYOUT_DP;
    }

    public static int getReferenceWidth(Context context) {
        return Math.round(WIDE_LAYOUT_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The resource a theme attribute points at, e.g. the toolbar_theme style, or 0 when the
     * theme does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour of the current theme's attribute, e.g. colorPrimary.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The toolbar's background colour as a toolbar theme (a style) sets it.
     */
    public static int getToolbarColor(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes, new int[] {R.attr.colorPrimary});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * A light colour for text and icons on a dark colour, a dark one on a light colour.
     */
    public static int getContrastColor(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? 0xDF000000 : 0xDFFFFFFF;
    }

    /**
     * The accent faded half way towards the background colour, for controls that are off.
     */
    public static int getDimmedColor(int color, int accent) {
        return ColorUtils.blendARGB(accent, color, 0.5f);
    }
}
