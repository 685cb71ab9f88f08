package quran.tilawatequran.islamsobhimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Snapshot taken when the test instance is built, before serveFeeds sets the proxy properties;
     * the clone keeps later setProperty calls out of it, so stopServer can restore it whole.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    /**
     * Holds a /slow request for up to 10 s; stopServer counts it down so a handler still waiting
     * does not outlive the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serveFeeds() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the proxy setting; backlog
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                // A /slow request waits on the latch, then falls through to the 404 below, because
                // its path is not under /feeds/. The await result is ignored, so after 10 s it
                // goes on anyway.
                if (path.equals("/slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                // Anything outside /feeds/ gets 404 with no body (-1), which is how an unfetchable
                // feed such as /gone.xml is produced.
                if (!path.startsWith("/feeds/")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body;
                try (InputStream in = getClass().getResourceAsStream("/feed.xml")) {
                    body = in.readAllBytes();
                }
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                // Runs on every path, including the early 404 return and a client that closed the
                // connection mid-write, so each exchange is released.
                exchange.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
        // Restores the snapshot, which drops the proxy properties again.
        System.setProperties(saved);
    }

    /**
     * Builds the five-track list from the Audio542678 arrays; the name becomes the playlist folder
     * that the asset path is resolved under (see the openFd check).
     */
    private Playlist fixedList(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).withResources(context,
                R.array.Audio542678_track_files, R.array.Audio542678_track_titles,
                R.array.Audio542678_track_descriptions, R.array.Audio542678_track_types);
        builder.name = "Audio542678/playlist_0";
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        builder.activityClassName = "quran.tilawatequran.islamsobhimp3.Podcast35125_Episode";
        return builder.build();
    }

    /**
     * Runs expand synchronously on the calling thread with the given files array and the
     * Podcast35125 title, description and type arrays, and returns the same expander for build().
     */
    private Playlist.PlaylistExpander expand(int files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast/playlist", null);
        Context c = context;
        return expander.expand(c.getResources().getStringArray(files),
                c.getResources().getStringArray(R.array.Podcast35125_track_titles),
                c.getResources().getStringArray(R.array.Podcast35125_track_descriptions),
                c.getResources().getStringArray(R.array.Podcast35125_track_types));
    }

    @Test
    public void fixedListIsBuiltFromTheArraysWithItsKindsAndItsAsset() throws Exception {
        // The Audio542678 arrays must not count as expandable while both Podcast arrays must, so
        // only a feed-typed list goes through the expander.
        assertFalse(Playlist.isExpandable(context, R.array.Audio542678_track_types, R.array.Audio542678_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast35125_track_types, R.array.Podcast35125_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast37563_track_types, R.array.Podcast37563_track_files));

        Playlist playlist = fixedList(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(5, playlist.size());
        assertEquals("Surah Al-Fatiha", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).isCacheable());
        // Track 3 is a live remote stream, so it must not be cacheable, unlike the on-demand track
        // 0.
        assertTrue(playlist.getItem(3).streamType.isLive());
        assertTrue(playlist.getItem(3).isRemote());
        assertFalse(playlist.getItem(3).isCacheable());
        AudioItem asset = playlist.getItem(4);
        assertTrue(asset.isAsset() && asset.isCompleted() && !asset.isRemote());
        // The screens open an asset as folder + "/" + url; openFd needs it stored uncompressed.
        assertTrue(context.getAssets().openFd(playlist.folder + "/" + asset.url).getLength() > 0);
        assertEquals("Podcast35125_Episode", playlist.shortClassName);
        // A newly built list has no current track.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void playlistFileRoundTripsWithItsTimeAndTellsAMissingFile() throws Exception {
        Playlist playlist = fixedList(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        // The index and duration are changed before writing so the read-back can show both survive
        // the file.
        playlist.setCurrentIndex(3);
        playlist.getItem(0).duration = 95;
        // Lower bound for the timestamp written into the header.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).write(context, "Test_playlist.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.readHeader(context, "Test_playlist.json");
        assertFalse(file.isCancelled() || file.hasFailed());
        // A manager calls the file FRESH while now - timestamp is within its max age, else STALE.
        long age = System.currentTimeMillis() - file.timestamp;
        // The header's timestamp must fall between the write and now, and within a minute.
        assertTrue(file.timestamp >= before && age >= 0 && age < 60000);
        Playlist loaded = file.read(context);
        // The loaded list must match the written one while not counting as the same list.
        assertTrue(loaded.matches(playlist) && !loaded.isSameList(playlist));
        assertEquals(5, loaded.size());
        assertEquals(3, loaded.getCurrentIndex());
        assertTrue(loaded.getCurrentItem().streamType.isLive());
        assertTrue(loaded.getItem(4).isAsset());
        assertEquals(95, loaded.getItem(0).duration);
        assertEquals(playlist.className, loaded.className);
        assertEquals("Audio542678/playlist_0", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // A missing file must surface from readHeader as FileNotFoundException rather than a
        // failed state.
        try {
            new Playlist.PlaylistFile().readHeader(context, "Missing_playlist.json");
            fail("NOT_FOUND needs a FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // Set before readHeader to model a cancel that came first; the read must then keep the
        // cancelled state and return no playlist.
        cancelled.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        cancelled.readHeader(context, "Test_playlist.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.read(context));
    }

    @Test
    public void feedIsFetchedThroughTheProxyAndItsItemsBecomeTracks() {
        // The Podcast35125 files array holds the feed URL (checked below as playlist.url); the
        // proxy turns it into the feed.xml resource, whose two items become the tracks.
        Playlist.PlaylistExpander expander = expand(R.array.Podcast35125_track_files);
        assertTrue(expander.isDone() && !expander.isCancelled());
        Playlist playlist = expander.build();
        assertEquals(2, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("Surah Al-Fatiha", first.title);
        assertEquals("http://example.org/recitations/001.mp3", first.url);
        // The description keeps the feed's markup text as it stands.
        assertEquals("The <b>opening</b> surah", first.description);
        assertEquals("Fri, 03 Jan 2020 10:00:00 GMT", first.date);
        assertEquals(3723, first.duration);
        assertEquals(95, playlist.getItem(1).duration);
        assertTrue(first.isCacheable());
        assertEquals("Recitations", playlist.title);
        assertEquals("Short surahs", playlist.subtitle);
        assertEquals("http://example.org/recitations/cover.png", playlist.imageUrl);
        assertEquals("http://example.org/feeds/recitations.xml", playlist.url);
        // indexOf looks tracks up by URL: the 114.mp3 item is the second track.
        assertEquals(1, playlist.indexOf("http://example.org/recitations/114.mp3"));

        // A feed that can't be fetched gives no playlist, so the manager reports ERROR_EXPANDING.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "title")
                .expand(new String[] {"http://example.org/gone.xml"}, new String[] {""}, new String[] {""},
                        new String[] {Playlist.TRACK_TYPE_FEED});
        // gone.xml is outside /feeds/, so the server answers 404 and build() yields null.
        assertNull(missing.build());
    }

    @Test
    public void cancelFromAnotherThreadStopsAFetchInProgress() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // The /slow request is held by the server for up to 10 s, so expand blocks on it in this
        // worker thread.
        Thread worker = new Thread(() -> expander.expand(new String[] {"http://example.org/slow"},
                new String[] {""}, new String[] {""}, new String[] {Playlist.TRACK_TYPE_FEED}));
        worker.start();
        // Busy-waits until expand has started; the extra 200 ms gives the request time to be in
        // flight before cancel.
        while (!expander.isRunning()) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        expander.cancel();
        // The 3 s join is well under the server's 10 s hold, so a finished worker shows cancel
        // broke off the blocked fetch rather than the hold running out.
        worker.join(3000);
        assertFalse("expand is still blocked", worker.isAlive());
        assertTrue(expander.isCancelled());
        assertNull(expander.build());
    }

    @Test
    public void sequentialStepsFollowTheRepeatMode() {
        Playlist off = fixedList(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // With no current track (-1), a manual advance lands on track 0 and reports success.
        assertTrue(off.advance(Playlist.AdvanceSource.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(4);
        // OFF at the last track: a completed advance reports false and stays on 4; previous still
        // steps back to 3.
        assertFalse(off.advance(Playlist.AdvanceSource.COMPLETED));
        assertEquals(4, off.getCurrentIndex());
        off.previous();
        assertEquals(3, off.getCurrentIndex());

        Playlist one = fixedList(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(4);
        // ONE_TRACK repeats the same track when it completes, but a manual advance moves on and
        // wraps from 4 to 0; previous at 0 stays at 0.
        assertTrue(one.advance(Playlist.AdvanceSource.COMPLETED));
        assertEquals(4, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceSource.MANUAL));
        assertEquals(0, one.getCurrentIndex());
        one.previous();
        assertEquals(0, one.getCurrentIndex());

        Playlist all = fixedList(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(4);
        // ALL_TRACKS wraps both ways: completion at 4 goes to 0 and previous at 0 goes back to 4.
        assertTrue(all.advance(Playlist.AdvanceSource.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(4, all.getCurrentIndex());
    }

    @Test
    public void shuffledStepsVisitEveryTrackOnceInOneOrder() {
        for (Playlist.RepeatMode repeat : Playlist.RepeatMode.values()) {
            Playlist playlist = fixedList(repeat, Playlist.ShuffleMode.SHUFFLE);
            // The current track is set before shuffle; the test expects the shuffled order to
            // start at it, so index 2 is order[0].
            playlist.setCurrentIndex(2);
            playlist.shuffle();
            int[] order = new int[5];
            order[0] = 2;
            Set<Integer> seen = new HashSet<Integer>();
            seen.add(2);
            // Four manual advances must visit four further distinct tracks, so together with 2 all
            // five appear once.
            for (int i = 1; i < 5; i++) {
                assertTrue(playlist.advance(Playlist.AdvanceSource.MANUAL));
                order[i] = playlist.getCurrentIndex();
                seen.add(order[i]);
            }
            assertEquals(5, seen.size());
            // At the end of the order: OFF stops, the repeat modes go round to its start.
            assertEquals(repeat != Playlist.RepeatMode.OFF, playlist.advance(Playlist.AdvanceSource.MANUAL));
            // OFF stays on the last track of the order; the repeat modes come back to 2, the
            // order's start.
            assertEquals(repeat == Playlist.RepeatMode.OFF ? order[4] : 2, playlist.getCurrentIndex());
            if (repeat == Playlist.RepeatMode.ONE_TRACK) {
                playlist.advance(Playlist.AdvanceSource.COMPLETED);
                assertEquals(2, playlist.getCurrentIndex());
            }
            // Walking back from the order's last track must retrace the same order, which shows
            // previous follows the shuffled order and not the index.
            playlist.setCurrentIndex(order[4]);
            for (int i = 3; i >= 0; i--) {
                playlist.previous();
                assertEquals(order[i], playlist.getCurrentIndex());
            }
            Playlist other = fixedList(repeat, Playlist.ShuffleMode.SHUFFLE);
            // A list shares its order with itself but not with a newly built list.
            assertTrue(playlist.sharesOrderWith(playlist) && !playlist.sharesOrderWith(other));
        }
    }
}
