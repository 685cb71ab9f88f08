/*
 * Drives the list screen Podcast37563 and its episode screen Podcast37563_Episode in Robolectric
 * through taps, long-press menus and option items, as a user would. Each test starts with a fresh
 * Podcast35125Host and the AudioService it returns, and stops the host afterwards. Every action is
 * followed by run(), which settles the host so that services and posted work finish before the
 * assertions read service state or screen text. Episode screens are built from the intent the list
 * last started, and a later intent can be sent again to the same controller.
 */
package quran.tilawatequran.islamsobhimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The lessons list and its episode screen, driven as a user drives them; feed and files come from a local server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37563Test {
    /**
     * URL of the feed's first entry; tests compare the service's current item and the cache
     * service's progress and path against it.
     */
    static final String FIRST = "http://example.org/recitations/001.mp3";
    Podcast35125Host host;
    AudioService service;

    /**
     * A host per test keeps hit counts, playlists and service state from carrying over between
     * tests.
     */
    @Before
    public void startDevice() throws Exception {
        host = new Podcast35125Host();
        service = host.service(AudioService.class);
    }

    @After
    public void stopDevice() {
        host.stop();
    }

    /** The system's part: runs the services the screens started and the work they posted. */
    void run() {
        // Without this step the services would not yet have acted on a click, and assertions would
        // read stale state.
        host.settle();
    }

    Podcast37563 startList() {
        // setup() takes the activity through create, start and resume, so it has bound its
        // services before run() lets them answer.
        Podcast37563 list = Robolectric.buildActivity(Podcast37563.class).setup().get();
        run();
        return list;
    }

    static View row(Podcast37563 list, int position) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // A RecyclerView in a test has no children until it is measured and laid out; getChildAt
        // would return null.
        recycler.measure(0, 0);
        // The list is laid out unscrolled from its top, so the child index equals the adapter
        // position for these short lists.
        recycler.layout(0, 0, 480, 800);
        return recycler.getChildAt(position);
    }

    /** The user taps the row; the system starts the screen it asks for. */
    Podcast37563_Episode openEpisode(Podcast37563 list, int position) {
        row(list, position).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent can be
        // taken only once.
        Podcast37563_Episode episode = Robolectric.buildActivity(Podcast37563_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        run();
        return episode;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theFeedIsShownSavedAndReloadedAndARowOpensItsEpisode() {
        Podcast37563 list = startList();
        // The first start fetches the feed once over the local server.
        assertEquals(1, host.hits("/feeds/lessons.xml"));
        assertEquals("Surah Al-Fatiha", ((TextView) row(list, 0).findViewById(R.id.row_title)).getText().toString());

        // A second list activity shows the feed again, and the hit count stays at 1, so the feed
        // was saved and reloaded, not fetched again.
        Podcast37563_Episode episode = openEpisode(startList(), 1);
        assertEquals(1, host.hits("/feeds/lessons.xml"));
        assertEquals("Surah An-Nas", text(episode, R.id.title_text));
        // Position 1 of a two-entry feed is shown as "2 of 2".
        assertEquals("2 of 2", text(episode, R.id.track_text));
    }

    @Test
    public void anEpisodeOpenedInTheSameScreenShowsItsOwnPlace() {
        Podcast37563 list = startList();
        // The second plays and is paused; the first gets a place of its own, past the second's end.
        assertTrue(pick(row(list, 1), R.string.audio_context_menu_stream));
        assertTrue(pick(row(list, 1), R.string.audio_context_menu_pause));
        row(list, 0).performClick();
        ActivityController<Podcast37563_Episode> episode = Robolectric.buildActivity(
                Podcast37563_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        run();
        SeekBar bar = episode.get().findViewById(R.id.seekbar);
        // The listener is then called by hand with fromUser true, as a drag would call it, so the
        // screen treats 600000 as the user's chosen place.
        bar.setProgress(600000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600000, true);

        row(list, 1).performClick();
        // newIntent sends the intent to the existing activity instead of building a new one, so
        // the screen must switch episodes in place.
        episode.newIntent(shadowOf(list).getNextStartedActivity());
        assertEquals("Surah An-Nas", text(episode.get(), R.id.title_text));
        assertEquals("0:00", text(episode.get(), R.id.time_current));
        // Back on the first, the bar stands at its place, which Play sends.
        row(list, 0).performClick();
        episode.newIntent(shadowOf(list).getNextStartedActivity());
        // bar is the same SeekBar as before, because the activity was never rebuilt.
        assertEquals(600000, bar.getProgress());
    }

    /** Long-presses the row and picks the entry with that label; false when the menu lacks it. */
    boolean pick(View row, int label) {
        row.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched by their displayed label, so a menu without the entry falls
            // through to dismiss and false.
            if (entries.getAdapter().getItem(i).toString().equals(host.app.getString(label))) {
                // Passes position i and id i without a view, which is enough for the dialog's item
                // listener.
                entries.performItemClick(null, i, i);
                run();
                return true;
            }
        }
        // Closes the menu that was opened but not used.
        menu.dismiss();
        return false;
    }

    @Test
    public void theListsContextMenuStreamsPausesRewindsAndStopsATrack() {
        Podcast37563 list = startList();
        View row = row(list, 0);
        assertTrue(pick(row, R.string.audio_context_menu_stream));
        assertEquals(FIRST, service.getCurrentItem().url);
        assertTrue(service.isPlaying() && service.isStreaming());
        // Restored in a new process before the manager holds a list, the episode takes the service's.
        Podcast37563_PlaylistManager.setCurrentPlaylist(null);
        Podcast37563_Episode episode = Robolectric.buildActivity(Podcast37563_Episode.class).setup().get();
        run();
        assertEquals("Surah Al-Fatiha", text(episode, R.id.title_text));
        // Advancing the main looper by five seconds lets playback reach at least 5000 ms before
        // the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(pick(row, R.string.audio_context_menu_pause));
        assertTrue(service.isPaused() && service.getPosition() >= 5000);
        assertTrue(pick(row, R.string.audio_context_menu_rewind));
        assertEquals(0, service.getPosition());
        assertTrue(pick(row, R.string.audio_context_menu_stop));
        assertTrue(service.isStopped());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // A tap on the repeat indicator steps on from there: off, then one track.
        View repeat = new View(list);
        repeat.setId(R.id.indicator_repeat);
        list.onClick(repeat);
        // From ALL_TRACKS the taps go to OFF and then to ONE_TRACK.
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        list.onClick(repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void aRefreshWithANewEpisodeOnTopKeepsThePlayingOneCurrent() {
        Podcast37563 list = startList();
        assertTrue(pick(row(list, 0), R.string.audio_context_menu_stream));
        // The manager hands over the refreshed feed: a new episode above the one playing.
        String[] files = {"http://example.org/recitations/002.mp3", FIRST, "http://example.org/recitations/114.mp3"};
        // The new playlist keeps the current playlist's id, with a new entry at index 0 and FIRST
        // moved to index 1.
        Podcast37563_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(service.getPlaylist().id, null)
                .expand(files, files, files, new String[] {"file", "file", "file"}).build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                Podcast37563_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT));
        run();
        // The current index follows the playing track from 0 to 1 instead of staying at 0.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(row(list, 1).isActivated() && !row(list, 0).isActivated());
    }

    @Test
    public void anEpisodeIsSharedWithItsArtistAndItsDateOnce() {
        Podcast37563 list = startList();
        // The artist is set on the manager's playlist before the episode opens, so the share text
        // must read it from there.
        Podcast37563_PlaylistManager.getCurrentPlaylist().getItem(0).artist = "A Reciter";
        Podcast37563_Episode episode = openEpisode(list, 0);
        shadowOf(episode).clickMenuItem(R.id.share);
        assertEquals(host.app.getString(R.string.listening_to, "Surah Al-Fatiha (A Reciter, Jan 3, 2020) " + FIRST),
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void screensLeftBeforeTheServicesAnswerReleaseTheirBindings() {
        // Both screens stop before run(), so their services never answer; any binding left behind
        // would still show as a bound connection.
        Robolectric.buildActivity(Podcast37563.class).create().start().stop();
        Robolectric.buildActivity(Podcast37563_Episode.class).create().start().stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void theEpisodeScreenGoesToTheCurrentTrackAndControlsIt() {
        Podcast37563 list = startList();
        assertTrue(pick(row(list, 0), R.string.audio_context_menu_stream));
        Podcast37563_Episode episode = openEpisode(list, 1);
        // The episode opened at row 1 switches to the track that is streaming, row 0.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Surah Al-Fatiha", text(episode, R.id.title_text));
        assertEquals("Streaming", text(episode, R.id.status_text));

        episode.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        SeekBar bar = episode.findViewById(R.id.seekbar);
        // 30000 ms shows as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        run();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(episode, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        run();
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.stop);
        run();
        assertTrue(service.isStopped());

        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(service.isPlaying() && service.isStreaming());
        // Play after Stop restarts index 0, the track the screen was switched to, not the row it
        // was opened from.
        assertEquals(0, service.playingIndex);
    }

    @Test
    public void inDownloadModePlayDownloadsWithProgressThenPlaysTheFileWhichCanBeDeleted() {
        // commit() writes the mode at once, before the list starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast37563 list = startList();
        // Another episode plays meanwhile; its position is not this download's.
        assertTrue(pick(row(list, 1), R.string.audio_context_menu_stream));
        // Five seconds of streaming give the other episode a position that the download's status
        // must not show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Podcast37563_Episode episode = openEpisode(list, 0);
        List<String> shown = new ArrayList<String>();
        ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable text) { shown.add(text.toString()); }
        });
        // A download needs storage: without it the user is told, and nothing starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        episode.findViewById(R.id.play).performClick();
        run();
        assertEquals(host.app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        // Without storage no status text was set at all.
        assertTrue(shown.isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        episode.findViewById(R.id.play).performClick();
        run();
        // 40000 bytes shows as 40.00 kB, so the sizes are counted in units of 1000 bytes.
        assertTrue(shown.contains("Downloading 40.00 kB of 40.00 kB"));
        assertEquals("Downloaded", shown.get(shown.size() - 1));
        // Progress reads 0 once the download is done.
        assertEquals(0, host.service(AudioCacheService.class).getProgress(FIRST));
        File file = new File(host.service(AudioCacheService.class).getFilePath(FIRST));
        assertEquals(40000, file.length());

        episode.findViewById(R.id.play).performClick();
        run();
        // The second Play plays the downloaded file, so the service is not streaming.
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals("Playing", text(episode, R.id.status_text));
        episode.findViewById(R.id.pause).performClick();
        run();
        assertEquals("Paused", text(episode, R.id.status_text));
        episode.findViewById(R.id.play).performClick();
        run();
        assertEquals("Playing", text(episode, R.id.status_text));
        // While the file plays, the list's menu offers Pause, then Stop.
        assertTrue(pick(row(list, 0), R.string.audio_context_menu_pause));
        assertEquals("Paused", text(episode, R.id.status_text));
        assertTrue(pick(row(list, 0), R.string.audio_context_menu_stop));
        assertTrue(service.isStopped());
        // After Stop the status text is empty.
        assertEquals("", text(episode, R.id.status_text));
        // The delete entry comes from a long press on the episode's buttons view, not on a list
        // row.
        assertTrue(pick(episode.findViewById(R.id.buttons), R.string.audio_context_menu_delete));
        assertEquals(host.app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("Deleted", text(episode, R.id.status_text));
        assertFalse(file.exists());
    }
}
