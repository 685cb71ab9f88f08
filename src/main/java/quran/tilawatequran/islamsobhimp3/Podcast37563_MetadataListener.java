/*
 * Fills the activity's track-info fields once an item's tags have been read, then shows the
 * track-info dialog. The title and description always come from the item, while artist, album and
 * year come from the tags.
 */
package quran.tilawatequran.islamsobhimp3;

final class Podcast37563_MetadataListener implements MetadataListener {
    final Podcast37563 activity;
    final AudioItem item;

    Podcast37563_MetadataListener(Podcast37563 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The getting-info dialog is closed before the track-info dialog opens, and each field is set
     * before updateTrackInfoViews reads it.
     */
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.removeDialog(Podcast37563.GETTING_FILE_INFO_DIALOG_ID);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result means no tags could be read. The three tag fields are then set to empty
        // strings instead of keeping earlier values.
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // No tag fills the Shoutcast field, so it is always blank on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoDialog();
        this.activity.showDialog(Podcast37563.TRACK_INFO_DIALOG_ID);
    }
}
