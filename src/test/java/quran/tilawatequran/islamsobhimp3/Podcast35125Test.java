/*
 * Drives the podcast list screen (Podcast35125) and its episode screen (Podcast35125_Episode)
 * under Robolectric the way a user taps them, and checks what they show and what AudioService and
 * AudioCacheService do. Each test gets a new Podcast35125Host. The host serves the feed and
 * episode files over a local HTTP server, runs the one instance of each service, and resets the
 * app's class-level state. Tests move time forward with host.runUntil, which steps until a
 * condition holds, or host.settle, which steps until half a second passes quietly. The helpers
 * open the list and wait for its two feed rows, open an episode by tapping a row, and build a
 * view's long-press menu.
 */
package quran.tilawatequran.islamsobhimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The podcast list and its episode screen, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class Podcast35125Test {
    /**
     * Server path of the feed request, used to count how often the feed was fetched.
     */
    static final String FEED = "/feeds/recitations.xml";
    /**
     * URL of the first episode, the key AudioService and AudioCacheService use for that track.
     */
    static final String FIRST = "http://example.org/recitations/001.mp3";
    Podcast35125Host host;

    @Before
    public void startDevice() throws Exception {
        // A new host per test resets the services' class-level state and the proxy, so tests do
        // not see each other's lists or downloads.
        host = new Podcast35125Host();
    }

    @After
    public void stopDevice() {
        // Destroys every service the host started and clears the proxy properties.
        host.stop();
    }

    /**
     * The host creates the service on first use and returns that same instance afterwards.
     */
    AudioService audio() {
        return host.service(AudioService.class);
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so calling
     * this before the list is filled throws a NullPointerException.
     */
    static View row(Podcast35125 list, int position) {
        return ((RecyclerView) list.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position).itemView;
    }

    static int rows(Podcast35125 list) {
        RecyclerView.Adapter adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        // Gives 0 until the screen sets an adapter, so runUntil can poll this before the feed
        // arrives.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    Podcast35125 openList() {
        Podcast35125 list = Robolectric.buildActivity(Podcast35125.class).setup().get();
        // setup() only runs the lifecycle; the feed fetch and list fill need the host to step the
        // main looper.
        host.runUntil(() -> rows(list) == 2);
        return list;
    }

    ActivityController<Podcast35125_Episode> openEpisode(Podcast35125 list, int position) {
        row(list, position).performClick();
        // Robolectric records the started intent without launching it, so the episode screen is
        // built from that intent.
        ActivityController<Podcast35125_Episode> episode = Robolectric.buildActivity(
                Podcast35125_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        // Lets the episode screen bind its services and receive their first broadcasts before the
        // test reads it.
        host.settle();
        return episode;
    }

    /** The long-press menu of a view, and its item with this title (null when not offered). */
    static MenuItem longPress(View view, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        String wanted = view.getContext().getString(title);
        for (int i = 0; i < menu.size(); i++) {
            // Menu titles are CharSequence, hence contentEquals rather than equals.
            if (wanted.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void listComesFromTheFeedIsSavedLoadedOnTheNextStartAndRefreshed() {
        ActivityController<Podcast35125> first = Robolectric.buildActivity(Podcast35125.class).setup();
        // Waits for both the rows and the SAVED status, so the JSON file exists before the first
        // screen is destroyed.
        host.runUntil(() -> rows(first.get()) == 2
                && Podcast35125_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
        assertEquals("Surah Al-Fatiha", text(first.get(), R.id.row_title));
        // One fetch for the first start.
        assertEquals(1, host.hits(FEED));
        assertTrue(host.app.getFileStreamPath("Podcast35125_playlist.json").exists());
        first.pause().stop().destroy();
        host.settle();

        // The next start, in a new process, reads the saved list instead of the feed.
        Podcast35125_PlaylistManager.setCurrentPlaylist(null);
        AudioService.setPlaylist(null);
        Podcast35125 second = openList();
        // Still one fetch: the second start loaded the saved file.
        assertEquals(1, host.hits(FEED));

        shadowOf(second).clickMenuItem(R.id.refresh);
        // Refresh must fetch the feed a second time and save again.
        host.runUntil(() -> host.hits(FEED) == 2
                && Podcast35125_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
        assertEquals(2, rows(second));
    }

    @Test
    public void rowTapOpensTheEpisodeAtThatTrack() {
        Podcast35125 list = openList();
        // The second plays and is paused; the first gets a place of its own, past the second's end.
        list.onContextItemSelected(longPress(row(list, 1), R.string.audio_context_menu_stream));
        host.runUntil(() -> audio().isPlaying());
        list.onContextItemSelected(longPress(row(list, 1), R.string.audio_context_menu_pause));
        ActivityController<Podcast35125_Episode> episode = openEpisode(list, 0);
        SeekBar bar = episode.get().findViewById(R.id.seekbar);
        // The host gives every medium 60000 ms, so 600000 lies past its end; the listener is then
        // called with fromUser true, as a user's drag would.
        bar.setProgress(600000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600000, true);
        assertEquals("Surah Al-Fatiha", text(episode.get(), R.id.title_text));
        assertEquals("1 of 2", text(episode.get(), R.id.track_text));
        assertTrue(text(episode.get(), R.id.date_text).contains("2020"));
        assertEquals("The <b>opening</b> surah", text(episode.get(), R.id.description_text));

        // The open episode screen gets the next tap (single top).
        row(list, 1).performClick();
        // The tap's intent goes to the open screen through newIntent instead of building a new
        // activity.
        episode.newIntent(shadowOf(list).getNextStartedActivity());
        assertEquals("Surah An-Nas", text(episode.get(), R.id.title_text));
        assertEquals("2 of 2", text(episode.get(), R.id.track_text));
        assertEquals("No description", text(episode.get(), R.id.description_text));
        // The second track's place is unaffected by the seek made on the first.
        assertEquals("0:00", text(episode.get(), R.id.time_current));

        // Back on the first, the bar stands at its place, which Play sends.
        row(list, 0).performClick();
        episode.newIntent(shadowOf(list).getNextStartedActivity());
        // The same SeekBar view is checked after the screen switches back, so the first track's
        // place must have been kept.
        assertEquals(600000, bar.getProgress());
    }

    @Test
    public void episodePlayStreamsAndPauseSeekRewindStopWork() {
        Podcast35125_Episode episode = openEpisode(openList(), 0).get();
        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> audio().isPlaying());
        assertTrue(audio().isStreaming());
        assertEquals(FIRST, audio().getCurrentItem().url);
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        host.runUntil(() -> audio().isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));

        SeekBar bar = episode.findViewById(R.id.seekbar);
        // Reported as a user change, so the screen sends a seek to 30000 ms, shown as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle();
        assertEquals(30000, audio().getPosition());
        assertEquals("0:30", text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.settle();
        assertEquals(0, audio().getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.stop);
        host.runUntil(() -> audio().isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadModeDownloadsWithProgressThenPlaysTheCachedFile() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // 3 << 20 is 3,145,728 bytes, which the screen shows as 3.15 MB.
        host.episodeSize = 3 << 20;
        Podcast35125_Episode episode = openEpisode(openList(), 0).get();
        // What the screen shows at each progress report of the download.
        List<String> shown = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Podcast35125Host.Q + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records the status text and bar visibility each time a download progress broadcast
        // arrives.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(text(episode, R.id.status_text) + " / bar "
                        + episode.findViewById(R.id.download_progress).getVisibility());
            }
        }, filter);

        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> cache().hasFile(FIRST));
        host.settle();
        // The first recorded progress shows the running size against the total, with the bar
        // visible.
        assertEquals("Downloading 2.10 MB of 3.15 MB / bar " + View.VISIBLE, shown.get(0));
        // In download mode the first Play only downloads.
        assertFalse(audio().isPlaying());
        // The cached file must have exactly the served size.
        assertTrue(new File(cache().getFilePath(FIRST)).length() == 3 << 20);

        // A second Play on a cached track must play the local file.
        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> audio().isPlaying());
        assertTrue(audio().isPlayingLocalFile());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void downloadIsCancelledFromTheEpisodeAndDeletedFromTheList() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // The server sends half of each episode file and then waits, so the download stays in
        // DOWNLOADING long enough to be cancelled.
        host.hold = new CountDownLatch(1);
        Podcast35125 list = openList();
        Podcast35125_Episode episode = openEpisode(list, 0).get();
        View play = episode.findViewById(R.id.play);
        play.performClick();
        host.runUntil(() -> cache().getStatus(FIRST) == CacheItem.CacheStatus.DOWNLOADING);
        episode.onContextItemSelected(longPress(play, R.string.audio_context_menu_cancel_download));
        host.settle();
        // Lets the held response finish instead of waiting out the server's 10 s limit.
        host.hold.countDown();
        host.runUntil(() -> cache().getStatus(FIRST) == CacheItem.CacheStatus.CANCELLED);
        assertEquals("Cancelled", text(episode, R.id.status_text));
        assertFalse(cache().hasFile(FIRST));

        // Without the hold the next Play downloads the file in full.
        host.hold = null;
        play.performClick();
        host.runUntil(() -> cache().hasFile(FIRST));
        // Once the file is cached the cancel item is no longer offered.
        assertNull(longPress(play, R.string.audio_context_menu_cancel_download));
        String path = cache().getFilePath(FIRST);
        // Deleting from the list must remove the file and also update the open episode screen.
        list.onContextItemSelected(longPress(row(list, 0), R.string.audio_context_menu_delete));
        host.runUntil(() -> !new File(path).exists());
        host.settle();
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void listMenuGoesToTheCurrentTrackAndSetsRepeat() {
        Podcast35125 list = openList();
        list.onContextItemSelected(longPress(row(list, 1), R.string.audio_context_menu_stream));
        host.runUntil(() -> audio().isPlaying());
        // The long-pressed second row is the one playing.
        assertEquals(1, audio().playingIndex);

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast35125_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        // Restored in a new process before the manager holds a list, the episode takes the service's.
        Podcast35125_PlaylistManager.setCurrentPlaylist(null);
        Podcast35125_Episode episode = Robolectric.buildActivity(Podcast35125_Episode.class).setup().get();
        host.settle();
        assertEquals("Surah An-Nas", text(episode, R.id.title_text));

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        // The repeat choice is applied to the service and stored in shared preferences.
        assertEquals("ALL_TRACKS", list.getSharedPreferences(Podcast35125Host.Q + "SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        // A refresh that brings a new episode on top keeps the playing one current, and the repeat mode.
        host.firstItem = "<item><title>Surah Al-Ikhlas</title>"
                + "<enclosure url=\"http://example.org/recitations/112.mp3\" length=\"1000\" type=\"audio/mpeg\"/></item>";
        shadowOf(list).clickMenuItem(R.id.refresh);
        host.runUntil(() -> rows(list) == 3);
        assertEquals(2, audio().getPlaylist().getCurrentIndex());
        assertEquals("Surah An-Nas", audio().getPlaylist().getCurrentItem().title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    }

    @Test
    public void screensStoppedBeforeTheServicesConnectReleaseTheirBindings() {
        // Counts from the connections already released, because the host's setup may add some.
        int unbound = shadowOf(host.app).getUnboundServiceConnections().size();
        Robolectric.buildActivity(Podcast35125.class).create().start().stop();
        Robolectric.buildActivity(Podcast35125_Episode.class).create().start().stop();
        // Both screens are stopped before the main looper runs, so their services never connect;
        // four more connections must be released across the two screens.
        assertEquals(unbound + 4, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void downloadWithoutStorageIsRefused() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast35125_Episode episode = openEpisode(openList(), 0).get();
        // Storage is removed only after the screens are open, so only the download is affected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.CacheStatus.NONE, cache().getStatus(FIRST));
        // No request for the episode file may reach the server.
        assertEquals(0, host.hits("/recitations/001.mp3"));
    }
}
