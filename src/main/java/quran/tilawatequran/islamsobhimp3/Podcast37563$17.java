package quran.tilawatequran.islamsobhimp3;

final class Podcast37563$17 implements Runnable {
    final   /*synthetic*/    Podcast37563 this$0;
    final   /*synthetic*/ AudioItem val$item;

    Podcast37563$17(Podcast37563 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    /**
     * Fallback used when no metadata is available. It shows only the item's title and description,
     * with every other field blank.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Here the dialog is refreshed before the fields are filled. The views are updated
        // afterwards by updateTrackInfoViews.
        this.this$0.refreshTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
