package quran.tilawatequran.islamsobhimp3;

/**
 * The tags of an audio file. A field the file does not tag is null.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
}
