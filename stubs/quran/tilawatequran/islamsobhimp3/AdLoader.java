package quran.tilawatequran.islamsobhimp3;

import android.content.Context;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ads and only lets
 * the screens' code go on.
 */
public class AdLoader {
    public static void release(Context context) {
    }
}
