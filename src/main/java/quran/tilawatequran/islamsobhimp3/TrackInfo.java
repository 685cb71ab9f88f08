package quran.tilawatequran.islamsobhimp3;

/**
 * Listener statistics of a live stream, as its server's status page reports them. The shared
 * empty() instance stands for "no info" and is compared by identity.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    String streamName = "";
    /** Non-zero while the stream is on the air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s. */
    public int bitrate;

    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * What the stream is playing now, as its server names it; never null.
     */
    public String getStreamName() {
        return streamName;
    }
}
