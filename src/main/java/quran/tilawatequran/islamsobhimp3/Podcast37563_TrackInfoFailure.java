package quran.tilawatequran.islamsobhimp3;

import android.widget.Toast;

final class Podcast37563_TrackInfoFailure implements Runnable {
    final Podcast37563 activity;

    Podcast37563_TrackInfoFailure(Podcast37563 activity) {
        this.activity = activity;
    }

    /**
     * Failure path: closes the getting-info dialog and tells the user no track info could be found.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(Podcast37563.GETTING_FILE_INFO_DIALOG_ID);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
