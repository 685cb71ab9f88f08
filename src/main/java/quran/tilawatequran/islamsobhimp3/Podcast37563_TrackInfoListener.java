package quran.tilawatequran.islamsobhimp3;

/**
 * Receives the result of a track-info lookup for one item on behalf of the outer screen.
 */
final class Podcast37563_TrackInfoListener implements PlaylistInfoTask.InfoListener {
    final Podcast37563 activity;
    final AudioItem item;

    Podcast37563_TrackInfoListener(Podcast37563 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only the two status-page errors keep the URL in lastBadHtml; all other codes are ignored.
        if (code == PlaylistInfoTask.ERROR_BAD_STATUS_PAGE || code == PlaylistInfoTask.ERROR_NO_STATUS_PAGE) {
            this.activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }
}
