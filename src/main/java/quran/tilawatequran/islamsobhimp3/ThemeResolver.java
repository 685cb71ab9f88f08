package quran.tilawatequran.islamsobhimp3;

import android.content.Context;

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
}
