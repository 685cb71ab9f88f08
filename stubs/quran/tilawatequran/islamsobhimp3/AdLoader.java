package quran.tilawatequran.islamsobhimp3;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ads and only lets
 * the screens' code go on.
 */
public class AdLoader {
    public static void release(Context context) {
    }

    /** A banner would go into the layout; there is none. */
    public static void load(Activity activity, LinearLayout layout) {
    }

    /** An interstitial would show first; with none the screen opens at once. */
    public static void runWithInterstitial(Activity activity, ActivityStarter starter) {
        starter.run();
    }

    public static void refresh() {
    }
}
