/*
 * Runs each of the three playlist manager services through one script: load a file that does not
 * exist, expand from resource arrays and save, load the saved file, then expand after a cancel.
 * serveTheFeed starts a local HTTP server that answers every path with feed.xml and makes it the
 * HTTP proxy. stopServer restores the system properties copied at construction. check registers a
 * receiver for the screen's result broadcasts, and result checks the exact actions broadcast since
 * its last call. The last test checks that a stale EXPANDING status left in preferences is not
 * read as loading or saving until a manager is running.
 */
package quran.tilawatequran.islamsobhimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String Q = "quran.tilawatequran.islamsobhimp3.";
    static final String X = Q + "PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copied when the test object is built, before serveTheFeed sets the proxy properties, so
     * restoring it also removes them.
     */
    final Properties saved = (Properties) System.getProperties().clone();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    HttpServer server;

    @Before
    public void serveTheFeed() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets the same feed.xml from the test resources, with status 200 and its
        // exact length.
        server.createContext("/", exchange -> {
            try (InputStream in = getClass().getResourceAsStream("/feed.xml");
                    OutputStream out = exchange.getResponseBody()) {
                byte[] body = in.readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            }
        });
        server.start();
        // HTTP requests made through the default proxy selection go to this server whatever host
        // their URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.setProperties(saved);
    }

    /**
     * LOAD of a missing file, EXPAND of the feed with a save, then LOAD within the day; last, an
     * EXPAND handled after a CANCEL.
     */
    void check(String screen, Consumer<Intent> manager, Consumer<Intent> start, Consumer<Playlist> setTemplate,
            Supplier<Playlist> current) {
        // Each manager's actions and broadcasts are named under its own screen prefix.
        String prefix = Q + screen + ".PlaylistManager.";
        String[] results = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        IntentFilter filter = new IntentFilter();
        for (String result : results) {
            filter.addAction(prefix + "broadcast." + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers from earlier calls stay registered, but their filters carry another screen's
        // prefix, so this list only gathers the current screen's broadcasts.
        broadcasts.clear();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        String file = screen + "_playlist.json";
        Intent load = new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", file);

        // With no saved file yet, LOAD answers PLAYLIST_NOT_LOADED with status NOT_FOUND.
        manager.accept(load);
        assertEquals("NOT_FOUND", result(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // The template carries only a name, which the expand result reports back as the playlist
        // id.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.name = screen + "/podcast_playlist";
        setTemplate.accept(template.build());
        // Every manager is given the Podcast35125 resource arrays; with saving requested,
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED are expected, in that order.
        Intent expand = new Intent(prefix + "action.EXPAND").putExtra(X + "FILENAME", file)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Podcast35125_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Podcast35125_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast35125_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast35125_track_types);
        manager.accept(expand);
        Intent expanded = result(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED");
        assertEquals(screen + "/podcast_playlist", expanded.getStringExtra(X + "PLAYLIST_ID"));

        // Clearing the template means the following LOAD has to read the saved file, and what it
        // loads becomes the manager's current playlist.
        setTemplate.accept(null);
        manager.accept(load);
        Intent loaded = result(prefix + "broadcast.PLAYLIST_LOADED");
        assertEquals(screen + "/podcast_playlist", loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("http://example.org/recitations/114.mp3", current.get().getUrl(1));

        // One error, which says the expand was cancelled.
        start.accept(new Intent(prefix + "action.CANCEL"));
        // The CANCEL went through onStartCommand, so the expand handled afterwards sends a single
        // ERROR with status CANCELLED_EXPANDING.
        manager.accept(expand);
        assertEquals("CANCELLED_EXPANDING", result(prefix + "broadcast.ERROR").getStringExtra(X + "STATUS"));
    }

    /** Checks the broadcasts sent since the last call and gives the first. */
    Intent result(String... actions) {
        // Local broadcasts are delivered on the main looper, so it is idled before the list is
        // read; clearing the list afterwards means the next call sees only newer broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            got.add(intent.getAction());
        }
        assertEquals(List.of(actions), got);
        Intent first = broadcasts.get(0);
        broadcasts.clear();
        return first;
    }

    @Test
    public void eachManagerLoadsExpandsAndSaves() {
        ServiceController<Audio542678_PlaylistManager> audio = Robolectric.buildService(Audio542678_PlaylistManager.class).create();
        // Every manager gets the same script: work goes to onHandleIntent directly, the cancel
        // through onStartCommand, and the static current playlist serves as template and as
        // result.
        check("Audio542678", audio.get()::onHandleIntent, intent -> audio.get().onStartCommand(intent, 0, 1), Audio542678_PlaylistManager::setCurrentPlaylist,
                Audio542678_PlaylistManager::getCurrentPlaylist);
        audio.destroy();
        ServiceController<Podcast35125_PlaylistManager> podcast = Robolectric.buildService(Podcast35125_PlaylistManager.class).create();
        check("Podcast35125", podcast.get()::onHandleIntent, intent -> podcast.get().onStartCommand(intent, 0, 1), Podcast35125_PlaylistManager::setCurrentPlaylist,
                Podcast35125_PlaylistManager::getCurrentPlaylist);
        podcast.destroy();
        ServiceController<Podcast37563_PlaylistManager> lessons = Robolectric.buildService(Podcast37563_PlaylistManager.class).create();
        check("Podcast37563", lessons.get()::onHandleIntent, intent -> lessons.get().onStartCommand(intent, 0, 1), Podcast37563_PlaylistManager::setCurrentPlaylist,
                Podcast37563_PlaylistManager::getCurrentPlaylist);
        lessons.destroy();
    }

    /** The screens neither load nor save while these say busy, so a dead process must not leave them so. */
    @Test
    public void anExpandCutShortByTheProcessDyingHoldsNoScreenBack() {
        for (String screen : new String[] {"Audio542678", "Podcast35125", "Podcast37563"}) {
            // Mode 0 is private, and commit writes synchronously, so the stale EXPANDING status is
            // in place before the checks.
            app.getSharedPreferences(Q + screen + ".PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        }
        // No manager service exists yet, so the stale status must not read as loading or saving.
        assertFalse(Audio542678_PlaylistManager.isLoading(app) || Audio542678_PlaylistManager.isSaving(app));
        assertFalse(Podcast35125_PlaylistManager.isLoading(app) || Podcast35125_PlaylistManager.isSaving(app));
        assertFalse(Podcast37563_PlaylistManager.isLoading(app) || Podcast37563_PlaylistManager.isSaving(app));

        // Once a manager service has been created, isLoading reports true.
        ServiceController<Audio542678_PlaylistManager> running = Robolectric.buildService(Audio542678_PlaylistManager.class).create();
        assertTrue(Audio542678_PlaylistManager.isLoading(app));
        running.destroy();
    }
}
