package quran.tilawatequran.islamsobhimp3;

/**
 * Receives the result of a track-info lookup for one item on behalf of the outer screen.
 */
final class Podcast37563$15 implements PlaylistInfoTask.InfoListener {
    final   /*synthetic*/    Podcast37563 this$0;
    final   /*synthetic*/ AudioItem val$item;

    Podcast37563$15(Podcast37563 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the error text in lastBadHtml; all other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }
}
