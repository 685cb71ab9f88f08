package quran.tilawatequran.islamsobhimp3;

final class Podcast37563$16 implements MetadataListener {
    final   /*synthetic*/    Podcast37563 this$0;
    final   /*synthetic*/ AudioItem val$item;

    Podcast37563$16(Podcast37563 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    /**
     * Dialog 3 is closed before dialog 2 opens, and each field is set before updateTrackInfoViews
     * reads it.
     */
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata falls back to empty strings, so the views never receive null artist, album
        // or year.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This path never carries a Shoutcast value, so any previous one is cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
