package quran.tilawatequran.islamsobhimp3;

/**
 * How an episode is played: streamed from its URL, or downloaded into the cache first. The names
 * are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackSource {
    STREAM,
    DOWNLOAD
}
