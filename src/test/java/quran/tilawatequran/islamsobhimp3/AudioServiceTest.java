/*
 * Drives AudioService through start intents under Robolectric and checks the state it announces by
 * local broadcast. setUp makes every ShadowMediaPlayer source last 5000 ms and registers a
 * receiver that stores each STATE_CHANGED and ERROR broadcast in states. Only after that is the
 * service created, so no early broadcast is missed. send delivers one command and idles the main
 * looper, play advances the clock so tracks finish, and assertState reads the newest state
 * broadcast. The playlist is handed over through the static AudioService.setPlaylist, and the
 * tests cover repeat modes, cached versus streamed sources, playback errors and a play that first
 * needs its playlist loaded.
 */
package quran.tilawatequran.islamsobhimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix of the action, extra and broadcast names used below.
     */
    static final String Q = "quran.tilawatequran.islamsobhimp3.";
    static final String A = "http://example.org/a.mp3";
    static final String B = "http://example.org/b.mp3";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> states = new ArrayList<Intent>();
    ServiceController<AudioService> service;

    @Before
    public void setUp() {
        // The device's part: every medium lasts five seconds and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter(Q + "broadcast.STATE_CHANGED");
        filter.addAction(Q + "broadcast.ERROR");
        // A filter must list every category an intent carries, so this lets broadcasts that carry
        // the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent);
            }
        }, filter);
        // Only created here; each send then delivers one start command to this same instance.
        service = Robolectric.buildService(AudioService.class).create();
    }

    /**
     * Two file-type tracks, A then B, titled A and B with empty descriptions, under the given
     * playlist id and the title Two.
     */
    static Playlist twoTracks(String id) {
        return new Playlist.PlaylistExpander(id, "Two").expand(new String[] {A, B},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
    }

    /**
     * Player type 2 goes with every command and assertState expects it echoed back. Idling the
     * main looper runs the work the command posted, such as preparing the player and sending
     * broadcasts, before the caller asserts.
     */
    void send(String action, int index) {
        Intent intent = new Intent(Q + "audio.action." + action)
                .putExtra(Q + "extra.TRACK_INDEX", index).putExtra(Q + "extra.PLAYER_TYPE", 2);
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock; with every source lasting 5000 ms, play(5000) runs the
     * current track to its end and lets the completion handling start what comes next.
     */
    void play(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * An ERROR broadcast comes right after the state it belongs to, so when it is the newest one
     * the state broadcast before it is checked instead.
     */
    void assertState(String state, String url) {
        Intent last = states.get(states.size() - 1);
        if (last.getAction().endsWith("ERROR")) {
            last = states.get(states.size() - 2);
        }
        assertEquals(state, last.getStringExtra(Q + "extra.STATE"));
        assertEquals(2, last.getIntExtra(Q + "extra.PLAYER_TYPE", 0));
        assertEquals(url, ((AudioItem) last.getParcelableExtra(Q + "extra.CURRENT_ITEM")).url);
    }

    @Test
    public void playPauseAndCompletionFollowTheRepeatMode() {
        Playlist list = twoTracks("two");
        AudioService.setPlaylist(list);
        send("PLAY", 0);
        assertState("Playing", A);
        // PAUSE carries index -1, and the PLAY of track 0 after it returns to Playing on A.
        send("PAUSE", -1);
        assertState("Paused", A);
        send("PLAY", 0);
        assertState("Playing", A);

        play(5000);
        assertState("Playing", B);
        // With the default repeat mode, the end of B, the last track, leaves the service Stopped
        // with B still the current item.
        play(5000);
        assertState("Stopped", B);

        // Set on the same object the service was given, so it applies without another setPlaylist;
        // from B, the last track, completion now wraps to A at index 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 1);
        play(5000);
        assertState("Playing", A);
        assertEquals(0, service.get().playingIndex);

        // A refreshed list with a new track on top: the one after A follows A.
        String[] files = {"http://example.org/new.mp3", A, B};
        // A moves from index 0 to index 1 in this list, so stepping on from the old index 0 would
        // give A again; the expected B is the track after A in the new list.
        AudioService.setPlaylist(new Playlist.PlaylistExpander("two", "Two").expand(files, files, files,
                new String[] {"file", "file", "file"}).build());
        play(5000);
        assertState("Playing", B);
    }

    @Test
    public void eachTrackPlaysFromWhereItIs() throws Exception {
        List<DataSource> sources = new ArrayList<DataSource>();
        // Records every data source handed to a player, so the test can see whether a track opened
        // the cached file or its URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app,
                R.array.Audio542678_track_files, R.array.Audio542678_track_titles,
                R.array.Audio542678_track_descriptions, R.array.Audio542678_track_types);
        builder.name = "Audio542678/playlist_0";
        Playlist list = builder.build();
        File cached = new File(app.getFilesDir(), "001.mp3");
        cached.createNewFile();
        // Points track 0's URL at the empty file just created; once registered, track 0 plays from
        // that file, while track 1, with no entry, streams from its URL.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileFlag(list.getUrl(0), true);
        map.setFilePath(list.getUrl(0), cached.getPath());
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        AudioService.setPlaylist(list);

        send("PLAY", 0);
        assertEquals(DataSource.toDataSource(cached.getPath()), sources.get(sources.size() - 1));
        assertFalse(service.get().isStreaming());
        send("PLAY", 1);
        assertEquals(DataSource.toDataSource(list.getUrl(1)), sources.get(sources.size() - 1));
        assertTrue(service.get().isStreaming());
        // Track 4 is expected to play without streaming even though the map has no entry for it.
        send("PLAY", 4);
        assertState("Playing", list.getUrl(4));
        assertFalse(service.get().isStreaming());

        // The shadow player throws this IOException when given track 2's URL, so the service ends
        // Stopped on track 2 and the newest broadcast is the ERROR with its message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(list.getUrl(2)), new IOException("gone"));
        send("PLAY", 2);
        assertState("Stopped", list.getUrl(2));
        assertEquals("Unable to play this track",
                states.get(states.size() - 1).getStringExtra(Q + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aPlayFromADownloadLoadsItsPlaylistFirst() throws Exception {
        // Saves a playlist with id Audio542678/playlist_0 under the file name the load intent
        // uses, while the service holds another playlist, so this PLAY has to wait for a load.
        new Playlist.PlaylistFile(twoTracks("Audio542678/playlist_0")).write(app, "Audio542678_playlist.json");
        AudioService.setPlaylist(twoTracks("other"));
        Intent load = Audio542678_PlaylistManager.createLoadIntent(app, "Audio542678_playlist.json");
        // The intent names the playlist it wants, the manager's prefix and a PendingIntent that
        // starts the manager with the load intent; no idle follows the command, so nothing plays
        // until the manager has handled that load.
        Intent intent = new Intent(Q + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(Q + "extra.TRACK_INDEX", 1).putExtra(Q + "extra.PLAYER_TYPE", 2)
                .putExtra(Q + "extra.PLAYLIST_ID", "Audio542678/playlist_0")
                .putExtra(Q + "extra.PLAYLIST_MANAGER_PREFIX", Audio542678_PlaylistManager.getPrefix())
                .putExtra(Q + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.withIntent(intent).startCommand(0, 1);

        // The system runs the manager the load intent names.
        load = shadowOf(app).getNextStartedService();
        // Built from the intent that was actually started, so onHandleIntent sees the same extras;
        // destroying it and idling then lets the loaded playlist reach the service, which plays
        // index 1, that is B.
        ServiceController<Audio542678_PlaylistManager> manager = Robolectric.buildService(Audio542678_PlaylistManager.class, load).create();
        manager.get().onHandleIntent(load);
        manager.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertState("Playing", B);
        assertEquals("Audio542678/playlist_0", AudioService.getPlaylist().id);
    }
}
