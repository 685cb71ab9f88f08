package quran.tilawatequran.islamsobhimp3;

/**
 * Receives the tags a file lookup found, or null when it found none. Implement either form: the
 * tasks call onMetadata, which hands the fields on to onMetadataLoaded.
 */
public interface MetadataListener {
    default void onMetadata(TrackMetadata metadata) {
        if (metadata != null) {
            onMetadataLoaded(metadata.title, metadata.album, metadata.artist, metadata.year);
        } else {
            onMetadataLoaded(null, null, null, null);
        }
    }

    default void onMetadataLoaded(String title, String album, String artist, String year) {
    }
}
