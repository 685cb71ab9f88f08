package quran.tilawatequran.islamsobhimp3;

/**
 * Receives the TrackInfo of a lookup: stream statistics, or TrackInfo.empty() when there are none
 * (every file, a stream whose server gave none).
 */
public interface FileInfoListener {
    void onTrackInfoAvailable(TrackInfo info);
}
