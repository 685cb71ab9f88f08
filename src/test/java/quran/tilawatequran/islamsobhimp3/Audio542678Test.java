/*
 * Robolectric tests drive the Audio542678 track list through its rows, buttons, menus and dialogs.
 * start registers a real AudioService as the binder the screen gets when it binds, makes the
 * player shadow treat every source as 60 seconds long, and builds the screen. run then gives each
 * started AudioService intent to that service, keeps other services' intents for a test to run
 * itself, and idles the main looper. Tests that fetch tags or a stream's status page start a local
 * HTTP server and point the JVM's HTTP proxy at it, so requests for example.org reach it;
 * stopServer undoes both. The ringtone test adds a content provider under the media authority to
 * receive the inserted row.
 */
package quran.tilawatequran.islamsobhimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The track list as a user drives it. The host's parts: AudioService bound to the screen, the
 * intents the screen starts handed to their services, media known to the player, a local server
 * standing for example.org, and a media store for the ringtone.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio542678Test {
    private Application app;
    private AudioService service;
    private Audio542678 activity;
    private final List<Intent> otherServices = new ArrayList<>();
    private HttpServer server;

    @Before
    public void start() {
        // Every data source reports a duration of 60000 ms and no preparation delay, so seeking to
        // 30000 stays inside the track.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        // Clears the static playlist so a list left by an earlier test does not carry over.
        AudioService.setPlaylist(null);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Must come before the screen is built: its bindService then receives this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        activity = Robolectric.buildActivity(Audio542678.class).setup().get();
        run();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** Hands what the screen started to the services and runs what they post. */
    private void run() {
        // Handling an intent or idling the looper can start more services, so a few rounds let
        // later work be handed on as well.
        for (int round = 0; round < 3; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Only AudioService is run here; intents for other services, such as the ringtone
                // one, are collected in otherServices.
                if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                    service.onStartCommand(intent, 0, 0);
                } else {
                    otherServices.add(intent);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView binds only rows on screen; scrolling and idling first makes sure a holder
        // exists for the position.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    private void contextMenu(int position, String entry) {
        row(position).performLongClick();
        // The long-press shows an AlertDialog whose list entries are the menu titles, matched
        // below by their string form.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                // Whatever the entry started is handed to the services before the caller checks
                // results.
                run();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listPlaysTheTappedTrackAndFollowsTheControls() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Surah Al-Ikhlas", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

        row(1).performClick();
        run();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Surah Al-Ikhlas", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        activity.findViewById(R.id.pause).performClick();
        run();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // The row's status text follows the service's state, not only the control bar.
        assertEquals("Paused", ((TextView) row(1).findViewById(R.id.row_status)).getText().toString());

        activity.findViewById(R.id.next).performClick();
        run();
        assertEquals("Surah Al-Falaq", service.getCurrentItem().title);
        assertEquals("Surah Al-Falaq", text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        run();
        // After pause and next, previous returns from index 2 to index 1 and the test expects
        // playback to be running again.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // The user drags the bar to 0:30.
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; progress is in milliseconds, so 30000 shows as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreSaved() {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        // Two taps on repeat reach the all-tracks mode the toast names.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // Both modes are stored by their enum names in a preferences file named after
        // AudioActivity.
        SharedPreferences prefs = app.getSharedPreferences("quran.tilawatequran.islamsobhimp3.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // Menu choices replace the button choices and are saved the same way.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // The service plays the list the screen hands over, in the chosen mode.
        row(0).performClick();
        run();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    private void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // HttpURLConnection uses these properties, so every http URL the app opens is sent to this
        // server, which routes by path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // The length is sent up front, so the client sees a Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Builds an ID3v2.3 text frame: 4-byte id, 4-byte size counting the encoding byte, 2 flag
     * bytes, then encoding 0 (ISO-8859-1) and the text. The size is held in one byte, so text must
     * stay under 255 bytes.
     */
    private static byte[] id3Frame(String id, String text) throws Exception {
        byte[] value = text.getBytes("ISO-8859-1");
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(id.getBytes("ISO-8859-1"));
        frame.write(new byte[]{0, 0, 0, (byte) (value.length + 1), 0, 0, 0});
        frame.write(value);
        return frame.toByteArray();
    }

    /** Waits for the lookup, then reads a view of the track info dialog. */
    private String trackInfoText(int id) throws Exception {
        // The lookup runs off the main thread; polling up to 500 times with 10 ms sleeps allows
        // about 5 seconds for its result to arrive and the dialog to show.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The support AlertDialog tells the info dialog apart from the framework AlertDialog
            // used for the context menu.
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                return ((TextView) dialog.findViewById(id)).getText().toString();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    // Each case has its own screen: Robolectric's showDialog prepares a managed dialog only once.
    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        startServer();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        byte[] frames = new ByteArrayOutputStream() {{
            write(id3Frame("TIT2", "The Opening"));
            write(id3Frame("TPE1", "A Reciter"));
            write(id3Frame("TYER", "2001"));
        }}.toByteArray();
        // ID3v2.3 header: "ID3", version 3.0, no flags, then a 4-byte synchsafe size with only the
        // last byte used, so the frames must total under 128 bytes; here they total 57.
        file.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.length});
        file.write(frames);
        file.write(new byte[4000]);
        serve("/recitations/001-al-fatiha.mp3", file.toByteArray());

        contextMenu(0, "Track info");
        assertEquals("The Opening", trackInfoText(R.id.title_text));
        assertEquals("A Reciter", trackInfoText(R.id.artist_text));
        assertEquals("2001", trackInfoText(R.id.year_text));
        // The tag has no album frame, so the album row is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsListeners() throws Exception {
        startServer();
        // The assertions show the first value read as current listeners and the fifth as unique
        // listeners, and that a name containing a comma is kept whole.
        serve("/7.html", "<html><body>12,1,40,100,9,128,Surah Yasin, verse 1</body></html>".getBytes("UTF-8"));

        contextMenu(3, "Track info");
        // The title text joins its parts with the platform line separator.
        String separator = System.getProperty("line.separator");
        assertEquals("Live recitation" + separator + separator + "Surah Yasin, verse 1", trackInfoText(R.id.title_text));
        assertTrue(trackInfoText(R.id.shoutcast_text).startsWith("The stream is online" + separator + "Listeners: 12 (9 unique)"));
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        startServer();
        // An array so the handler lambda can count requests.
        int[] asked = {0};
        server.createContext("/7.html", exchange -> {
            asked[0]++;
            // A 404 with length -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });

        contextMenu(3, "Track info");
        assertEquals("Live recitation", trackInfoText(R.id.title_text));
        contextMenu(3, "Track info");
        trackInfoText(R.id.title_text);
        // Two dialogs but one request: a stream whose status page failed is remembered and not
        // asked for again.
        assertEquals(1, asked[0]);
    }

    @Test
    public void aScreenStoppedBeforeTheServiceConnectsReleasesItsBinding() {
        // Counts connections already unbound, since setup's screen may have added some.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        // The screen stops without the looper idling, so the service connection callback never
        // arrives before the stop.
        Robolectric.buildActivity(Audio542678.class).create().start().stop();
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void shareSendsTheChosenAndThePlayingTrack() {
        contextMenu(2, "Share");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Surah Al-Falaq http://example.org/recitations/113-al-falaq.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // With a track playing, the toolbar's share item sends that track instead of a chosen row.
        row(0).performClick();
        run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Surah Al-Fatiha http://example.org/recitations/001-al-fatiha.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The device's media store: keeps the rows it is given. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are kept in insert order; row n gets id n, counting from 1, which getType undoes
         * with id - 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Delete, update and query are not used by the flow under test and do nothing.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    @Test
    public void setAsRingtoneCopiesTheTrackAndMakesItTheDefault() {
        // Registered under the authority that MediaStore URIs use, so the app's inserts land here.
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Permissions and mounted storage are set up so the ringtone copy and settings write can
        // go ahead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, new IntentFilter("quran.tilawatequran.islamsobhimp3.SetRingtoneService.RINGTONE_SET"));

        // A live stream cannot be a sound: the screen says so and starts nothing.
        contextMenu(3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(otherServices.isEmpty());

        contextMenu(4, "Set as ringtone");
        // The intent the screen started is handled at once by Robolectric's intent-service
        // controller.
        Robolectric.buildIntentService(SetRingtoneService.class, otherServices.get(0)).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "114-an-nas.mp3");
        assertEquals(1484, copy.length());
        assertEquals(copy.getAbsolutePath(), store.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(store.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default ringtone setting points at the row just inserted, whose id is 1 as the first
        // insert.
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE).endsWith("/audio/media/1"));
        assertEquals("quran.tilawatequran.islamsobhimp3.SetRingtoneService.RINGTONE_SET", results.get(0));
    }
}
