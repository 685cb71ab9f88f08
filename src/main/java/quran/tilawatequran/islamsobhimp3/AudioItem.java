package quran.tilawatequran.islamsobhimp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The duration is in seconds; date and year are kept as the source gives
 * them.
 */
public class AudioItem implements Parcelable {
    /**
     * Where the track comes from. The kind is taken from the track type in the playlist data
     * (see the TRACK_TYPE_ constants in Playlist).
     */
    public enum StreamType {
        REMOTE, LIVE, ASSET, LOCAL;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", StreamType.REMOTE);

    public String title;
    public String url;
    public String artist;
    public String album;
    public String date;
    public String year;
    public String description;
    public int duration;
    public StreamType streamType;

    public AudioItem(String url, String title, String description, StreamType streamType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /** The item that matches no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return streamType == StreamType.REMOTE || streamType == StreamType.LIVE;
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    public boolean isLocalFile() {
        return streamType == StreamType.LOCAL;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isCacheable() {
        return streamType == StreamType.REMOTE;
    }

    /** Complete inside the app (an asset), so it plays directly. */
    public boolean isCompleted() {
        return isAsset();
    }

    public boolean isLiveStream() {
        return streamType.isLive();
    }

    /** The same track: both name the same URL. */
    public boolean matches(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(streamType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(year);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.year = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
