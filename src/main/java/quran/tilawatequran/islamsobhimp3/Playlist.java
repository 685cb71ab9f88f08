/*
 * Moves a current index through a list of AudioItem tracks in play order, which advance and
 * previous derive from the repeat and shuffle modes. Under SHUFFLE a permutation array maps play
 * positions to item indexes; it is drawn lazily and drawn again whenever its length no longer
 * matches the item count. Three nested classes create lists: PlaylistBuilder from parallel
 * resource arrays, PlaylistExpander by fetching RSS feeds over HTTP, and PlaylistFile by reading
 * back JSON it wrote. The expander and the file keep volatile state that another thread can poll
 * and cancel while a worker does the I/O.
 */
package quran.tilawatequran.islamsobhimp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

/**
 * A list of tracks with a current index (-1 = none) and its repeat and shuffle modes. Screens,
 * managers and AudioService share one object by reference.
 */
public class Playlist {
    /** Track types, as written in the *_track_types arrays. */
    public static final String TRACK_TYPE_FILE = "file";     // a remote file
    public static final String TRACK_TYPE_STREAM = "stream"; // a live stream
    public static final String TRACK_TYPE_ASSET = "asset";   // a file in assets/<folder>/
    public static final String TRACK_TYPE_LOCAL = "local";   // a file on the device
    public static final String TRACK_TYPE_FEED = "feed";     // an RSS feed, expanded into its items

    /**
     * Under OFF, advance stops after the last track. ONE_TRACK keeps the index when a track
     * completes, but a MANUAL advance still steps and wraps. ALL_TRACKS wraps both ways, and
     * previous wraps only under ALL_TRACKS.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { AUTOMATIC, MANUAL }

    /** Why the list steps on: the user asked, or the track played to its end. */
    public enum AdvanceSource { MANUAL, COMPLETED }

    /**
     * One generator is shared by every list's shuffle.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String subtitle;
    public String description;
    public String url;
    public String baseUrl;
    public String language;
    public String imageUrl;
    public String album;
    public String artist;
    public String artwork;
    public String folder;
    public String className;
    public String shortClassName;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Owned by this list; the nested classes fill it directly with addAll, so it starts empty and
     * is never replaced.
     */
    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Holds -1 or an item index. setCurrentIndex refuses other values, and advance and previous
     * first move an invalid index onto the first track in play order.
     */
    private int currentIndex = -1;
    /** Play order in SHUFFLE mode: item indexes. */
    private int[] order;

    /**
     * Package-private: code outside this package gets lists from PlaylistBuilder, PlaylistExpander
     * or PlaylistFile.
     */
    Playlist() {
    }

    /**
     * True when the list must be fetched (it names a feed), false when it is built at once from
     * the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesArray, int trackFilesArray) {
        // Only the type array is scanned, and the first "feed" entry decides. For example, types
        // {"file", "feed"} give true on the second step.
        for (String type : context.getResources().getStringArray(trackTypesArray)) {
            if (TRACK_TYPE_FEED.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Called before lists are compared; the comparisons need no preparation. */
    public static void prepareCompare() {
    }

    /**
     * Maps a track type to a StreamType. "stream", "asset" and "local" get their own kinds, while
     * "file", "feed", any other text and null fall through to REMOTE.
     */
    static AudioItem newItem(String file, String title, String description, String type) {
        AudioItem.StreamType kind = AudioItem.StreamType.REMOTE;
        if (TRACK_TYPE_STREAM.equals(type)) {
            kind = AudioItem.StreamType.LIVE;
        } else if (TRACK_TYPE_ASSET.equals(type)) {
            kind = AudioItem.StreamType.ASSET;
        } else if (TRACK_TYPE_LOCAL.equals(type)) {
            kind = AudioItem.StreamType.LOCAL;
        }
        return new AudioItem(file, title, description, kind);
    }

    public int size() {
        return items.size();
    }

    /**
     * Out-of-range indexes, -1 included, give null instead of throwing; this is what lets
     * getCurrentItem return null when nothing is current.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * A value that is neither -1 nor a valid index is ignored without error: on a three-track
     * list, setCurrentIndex(5) leaves the index as it was.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * -1 never counts as current, so a list with no current track answers false for every index.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * A linear scan with AudioItem.matches; the first match wins, and -1 means none did.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null url matches nothing, not even a track whose url is null. The first track with an
     * equal url wins.
     */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id); other may be null. */
    public boolean matches(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The very same list object. */
    public boolean isSameList(Object other) {
        return other == this;
    }

    /**
     * True only for the same object, or when both hold the very same shuffle array. Two lists with
     * no order array share nothing.
     */
    public boolean sharesOrderWith(Playlist other) {
        return other == this || (other != null && order != null && order == other.order);
    }

    /** Draws a new play order; the current track comes first. */
    public void shuffle() {
        // Draws a uniform permutation by Fisher-Yates: each slot, from the end down, swaps with a
        // random slot at or before it.
        int n = items.size();
        order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            swap(i, random.nextInt(i + 1));
        }
        // Then moves the current track to play position 0, so the shuffle starts from what is
        // playing. For example, with current index 2 and drawn order {1, 2, 0}, position 1 holds
        // 2, and swapping slots 0 and 1 gives {2, 1, 0}. With no current track (-1), nothing
        // moves.
        for (int p = 0; p < n; p++) {
            if (order[p] == currentIndex) {
                swap(0, p);
            }
        }
    }

    private void swap(int a, int b) {
        int t = order[a];
        order[a] = order[b];
        order[b] = t;
    }

    /**
     * Reports whether play order is shuffled. When it is, order is first redrawn if it is missing
     * or stale because the item count changed, and that redraw puts the current track first again.
     */
    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Maps an item index to its play position by searching order. In SEQUENTIAL mode, or before
     * any order exists, position and index are the same. It never redraws, so callers run
     * shuffled() first.
     */
    private int positionOf(int index) {
        if (order != null && shuffleMode == ShuffleMode.SHUFFLE) {
            for (int p = 0; p < order.length; p++) {
                if (order[p] == index) {
                    return p;
                }
            }
        }
        return index;
    }

    /**
     * The inverse of positionOf; it may redraw order through shuffled().
     */
    private int indexAt(int position) {
        return shuffled() ? order[position] : position;
    }

    /**
     * Steps to the next track in play order. A finished track repeats under ONE_TRACK; past the
     * last track the list wraps unless repeat is OFF.
     *
     * @return false when there is no next track (the current index is left as it was).
     */
    public boolean advance(AdvanceSource source) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // With no valid current track, the first track in play order starts, and this counts as a
        // successful step.
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        // Under ONE_TRACK, a completed track keeps its index so the caller replays it; a MANUAL
        // step goes on as it would under ALL_TRACKS.
        if (repeatMode == RepeatMode.ONE_TRACK && source != AdvanceSource.MANUAL) {
            return true;
        }
        // Refreshes order before positionOf reads it, so a stale array cannot give a wrong
        // position.
        shuffled();
        int position = positionOf(currentIndex) + 1;
        // Example with four sequential tracks and current index 3: position 4 reaches the end.
        // Under OFF this returns false and keeps index 3; otherwise it wraps to index 0.
        if (position >= n) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Steps back in play order; before the first track it wraps only under ALL_TRACKS. */
    public void previous() {
        int n = items.size();
        if (n == 0) {
            return;
        }
        // As in advance, an invalid index lands on the first track in play order.
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return;
        }
        shuffled();
        int position = positionOf(currentIndex) - 1;
        // Before the first track, ALL_TRACKS wraps to the last position, while OFF and ONE_TRACK
        // stay on position 0. So four sequential tracks at index 0 give 3 under ALL_TRACKS, and 0
        // otherwise.
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? n - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Builds a playlist from the four parallel track arrays and the fields set on it. A builder
     * without tracks gives an empty template for a manager to expand.
     */
    public static class PlaylistBuilder {
        /** The playlist's key, e.g. "Screen/playlist_0"; also its asset folder. */
        public String name;
        /** The playlist's id; the key when not set. */
        public String id;
        /** Full class name of the screen that shows one item. */
        public String activityClassName;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Appends one track per entry of the files array. The other three arrays are read at the
         * same index and must be at least as long, or the loop throws
         * ArrayIndexOutOfBoundsException. Calling this twice appends both sets.
         */
        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileArray = resources.getStringArray(files);
            String[] titleArray = resources.getStringArray(titles);
            String[] descriptionArray = resources.getStringArray(descriptions);
            String[] typeArray = resources.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                items.add(newItem(fileArray[i], titleArray[i], descriptionArray[i], typeArray[i]));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // The key doubles as the id when none was set, and it always becomes the folder.
            playlist.id = (id != null) ? id : name;
            playlist.folder = name;
            playlist.className = activityClassName;
            if (activityClassName != null) {
                // Keeps the text after the last dot: "a.b.MainActivity" gives "MainActivity". With
                // no dot, lastIndexOf gives -1 and the whole name stays.
                playlist.shortClassName = activityClassName.substring(activityClassName.lastIndexOf('.') + 1);
            }
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copies the builder's items into the new list's own ArrayList, so later builder calls
            // do not change lists already built.
            playlist.items.addAll(items);
            // A shuffled list gets its order now; currentIndex is still -1, so the whole order is
            // random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Fetches each feed named in the files array over HTTP and turns its RSS items into tracks;
     * other entries are taken as they are. Runs on a worker thread; cancel() may come from any
     * thread.
     */
    public static class PlaylistExpander {
        public String title;
        public String subtitle;
        public String description;
        public String baseUrl;
        public String language;
        public String imageUrl;
        public String album;
        public String artist;
        public String artwork;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        private final String id;
        private String url;
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile so that cancel and the state checks work from threads other
         * than the one running expand.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean failed;
        private volatile boolean cancelled;
        /**
         * The open feed connection, or null between fetches; cancel disconnects it to break a
         * blocked read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Pending means expand has not started and cancel was not called.
         */
        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isDone() {
            return done;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            // The flag is set first, so the IOException that the disconnect causes is taken as a
            // cancel, not a failure. The field is read once into a local because readFeed may
            // clear it meanwhile.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // Entries are handled in array order, and the loop stops between entries once
                // cancelled. titles, descriptions and types must be at least as long as files.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (TRACK_TYPE_FEED.equals(types[i])) {
                        // The list's url is the first feed's URL.
                        if (url == null) {
                            url = files[i];
                        }
                        readFeed(files[i]);
                    } else {
                        items.add(newItem(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // The first failing feed ends the whole expansion. An exception after a cancel is
                // neither logged nor marked as failed, since the disconnect causes it.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } finally {
                // done is set however expand ends, so a poller sees the end even after an
                // exception.
                running = false;
                done = true;
            }
            return this;
        }

        /** The expanded playlist, or null when a feed could not be read or the work was cancelled. */
        public Playlist build() {
            // Tracks gathered before a failure or cancel are dropped along with the list.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.url = url;
            playlist.baseUrl = baseUrl;
            playlist.language = language;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.type = type;
            playlist.items.addAll(items);
            return playlist;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // openConnection does not connect yet; storing the connection first lets cancel reach
            // it during the connect inside getInputStream.
            HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = http;
            try {
                // Bounds a stalled server: 15 s to connect and 30 s between reads, each ending in
                // an IOException.
                http.setConnectTimeout(15000);
                http.setReadTimeout(30000);
                // A cancel that came in while the connection was being set up skips the request.
                if (!cancelled) {
                    InputStream in = http.getInputStream();
                    try {
                        parse(in);
                    } finally {
                        in.close();
                    }
                }
            } finally {
                // Cleared before disconnect, so a later cancel does not reach a finished
                // connection.
                connection = null;
                http.disconnect();
            }
        }

        /** Reads an RSS 2.0 channel: its fields fill those not already set, its items become tracks. */
        private void parse(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Tags are matched by their written names, e.g. "itunes:duration".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            AudioItem item = null;
            boolean inImage = false;
            int event;
            // Cancel is checked after each event, so a cancelled parse ends at the next event
            // instead of the document's end.
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !cancelled) {
                String tag = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    // An item is kept only if an enclosure gave it a url; items without audio are
                    // dropped.
                    if ("item".equals(tag)) {
                        if (item.url != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(tag)) {
                    // Child tags fill this item until its end tag.
                    item = new AudioItem(null, null, null, AudioItem.StreamType.REMOTE);
                } else if ("enclosure".equals(tag)) {
                    if (item != null) {
                        // With several enclosures in one item, the last one's url wins.
                        item.url = parser.getAttributeValue(null, "url");
                    }
                } else if ("itunes:image".equals(tag)) {
                    // Only a channel-level itunes:image counts, and only the first one.
                    if (item == null && artwork == null) {
                        artwork = parser.getAttributeValue(null, "href");
                    }
                } else if ("image".equals(tag)) {
                    // Inside the channel image block, its url becomes imageUrl, while its title
                    // and link are ignored because the inImage branch comes before the channel
                    // field checks.
                    inImage = true;
                } else if (item != null) {
                    if ("title".equals(tag)) {
                        item.title = parser.nextText();
                    } else if ("description".equals(tag)) {
                        item.description = parser.nextText();
                    } else if ("pubDate".equals(tag)) {
                        item.date = parser.nextText();
                    } else if ("itunes:author".equals(tag)) {
                        item.artist = parser.nextText();
                    } else if ("itunes:duration".equals(tag)) {
                        item.duration = parseDuration(parser.nextText());
                    }
                } else if (inImage) {
                    if ("url".equals(tag) && imageUrl == null) {
                        imageUrl = parser.nextText();
                    }
                } else if ("title".equals(tag) && title == null) {
                    title = parser.nextText();
                } else if ("description".equals(tag) && description == null) {
                    description = parser.nextText();
                } else if ("itunes:subtitle".equals(tag) && subtitle == null) {
                    subtitle = parser.nextText();
                } else if ("link".equals(tag) && baseUrl == null) {
                    baseUrl = parser.nextText();
                } else if ("language".equals(tag) && language == null) {
                    language = parser.nextText();
                } else if ("itunes:author".equals(tag) && artist == null) {
                    artist = parser.nextText();
                }
            }
        }

        /** "3723", "62:03" or "1:02:03" in seconds; 0 when not a number. */
        static int parseDuration(String text) {
            // Each colon-separated part multiplies the total so far by 60 before adding itself:
            // "1:02:03" gives (1*60+2)*60+3 = 3723, as do "62:03" and "3723". An empty string
            // splits into one empty part, fails to parse and gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with the time it was written, and reads it
     * back. readHeader reads the file and its time; read gives the playlist.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to drop a read in progress. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was written, ms since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        /**
         * Without a playlist, this object can only read; write needs the playlist given to the
         * other constructor.
         */
        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * A CANCELLED state is never overwritten, so a cancel that comes during I/O stays visible
         * after it ends.
         */
        private void finish(LoadState result) {
            if (state != LoadState.CANCELLED) {
                state = result;
            }
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void readHeader(Context context, String filename) throws IOException {
            // A cancel before the call skips the read entirely and leaves json unset, so read then
            // gives null.
            if (state == LoadState.CANCELLED) {
                return;
            }
            // Overwrites any earlier DONE or FAILED, so one object can read again.
            state = LoadState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Reads until end of stream; the whole file is held in memory before parsing.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        data.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The whole file is one JSON object. A file that is not JSON, or a missing or
                // non-numeric timestamp, raises a JSONException, which is recorded as FAILED and
                // rethrown inside an IOException.
                json = new JSONObject(data.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            }
            finish(LoadState.DONE);
        }

        /** The playlist of the file whose header was read, or null. */
        public Playlist read(Context context) throws IOException {
            // Works only after readHeader has parsed the file; the file is not read again here.
            if (json == null) {
                return null;
            }
            try {
                Playlist p = new Playlist();
                // string() turns a missing key or JSON null into Java null, the counterpart of
                // write, which leaves null fields out.
                p.id = string(json, "id");
                p.title = string(json, "title");
                p.subtitle = string(json, "subtitle");
                p.description = string(json, "description");
                p.url = string(json, "url");
                p.baseUrl = string(json, "baseUrl");
                p.language = string(json, "language");
                p.imageUrl = string(json, "imageUrl");
                p.album = string(json, "album");
                p.artist = string(json, "artist");
                p.artwork = string(json, "artwork");
                p.folder = string(json, "folder");
                p.className = string(json, "className");
                p.shortClassName = string(json, "shortClassName");
                // Enum names must match exactly. An unknown name throws IllegalArgumentException,
                // which the catch below wraps in an IOException like JSON errors.
                p.type = PlaylistType.valueOf(json.getString("type"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "url"), string(o, "title"),
                            string(o, "description"), AudioItem.StreamType.valueOf(o.getString("streamType")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.date = string(o, "date");
                    item.year = string(o, "year");
                    // duration and streamType are required for each item; a missing one fails the
                    // whole read.
                    item.duration = o.getInt("duration");
                    p.items.add(item);
                }
                // Restores the current track that write saved.
                p.currentIndex = json.getInt("currentIndex");
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null field makes put drop the key, so read later finds it missing and
                    // restores null.
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("streamType", item.streamType.name())
                            .put("artist", item.artist).put("album", item.album).put("date", item.date)
                            .put("year", item.year).put("duration", item.duration));
                }
                // The same time goes into the file and stays in the field, matching what a later
                // readHeader of this file reports.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("subtitle", playlist.subtitle)
                        .put("description", playlist.description).put("url", playlist.url)
                        .put("baseUrl", playlist.baseUrl).put("language", playlist.language)
                        .put("imageUrl", playlist.imageUrl).put("album", playlist.album)
                        .put("artist", playlist.artist).put("artwork", playlist.artwork)
                        .put("folder", playlist.folder).put("className", playlist.className)
                        .put("shortClassName", playlist.shortClassName).put("type", playlist.type.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name and keeps the file to this
                // app.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            }
            finish(LoadState.DONE);
        }

        /**
         * A missing key and JSON null both give null; other values come back in their string form.
         */
        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }
}
