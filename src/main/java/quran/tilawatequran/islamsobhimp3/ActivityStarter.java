package quran.tilawatequran.islamsobhimp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run, so the start can wait for something else, e.g. an interstitial ad.
 */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
