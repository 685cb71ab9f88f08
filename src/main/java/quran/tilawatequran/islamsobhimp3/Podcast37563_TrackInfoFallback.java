/*
 * Shows the track-info dialog for an item when no tags are available. The getting-info dialog is
 * closed, and only the item's own title and description are filled in.
 */
package quran.tilawatequran.islamsobhimp3;

final class Podcast37563_TrackInfoFallback implements Runnable {
    final Podcast37563 activity;
    final AudioItem item;

    Podcast37563_TrackInfoFallback(Podcast37563 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Podcast37563.GETTING_FILE_INFO_DIALOG_ID);
        this.activity.clearTrackInfo();
        this.activity.refreshTrackInfoDialog();
        // These values match what the metadata path sets when its result is null.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Podcast37563.TRACK_INFO_DIALOG_ID);
    }
}
