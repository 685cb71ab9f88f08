package quran.tilawatequran.islamsobhimp3;

import android.widget.Toast;

final class Podcast37563$18 implements Runnable {
    final   /*synthetic*/    Podcast37563 this$0;

    Podcast37563$18(Podcast37563 podcast) {
        this.this$0 = podcast;
    }

    /**
     * Failure path: closes dialog 3 and tells the user no track info could be found.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
