/*
 * Plays one track at a time from the static playlist. onStartCommand passes each action on. PLAY
 * either waits for a playlist manager to load the named list or plays at once. play settles the
 * index and then resumes the current track or starts a new one. startTrack replaces the
 * MediaPlayer, picks a cached file, an asset or the URL, and prepares asynchronously. onPrepared
 * starts playback unless a pause came in first. setState copies every state change into the
 * playlist and into the shared cache record, broadcasts it and drives the position updates.
 * onCompletion moves on with Playlist.advance.
 */
package quran.tilawatequran.islamsobhimp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service.
 *
 * Screens bind it and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. The
 * playlist it plays is class-level state, so the playlist managers can hand it over without a
 * service instance. What it does is reported with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from startTrack until onPrepared; a pause during that time sets Paused, and
     * onPrepared then leaves the track unstarted.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, extra and broadcast name is built from this prefix, so senders and receivers
     * have to use the same strings.
     */
    private static final String PREFIX = "quran.tilawatequran.islamsobhimp3.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * Prefix of the manager's broadcast actions; awaitPlaylist adds "broadcast.PLAYLIST_LOADED"
     * and the other suffixes to it.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /** The cache file the screens share; AudioCacheService registers its map under this name. */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";
    /**
     * While a track plays, its position is broadcast once per second.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** Written by screens and by the managers' worker threads. */
    private static volatile Playlist playlist;
    /** Id of the playlist a play from a download waits for, or null. */
    private static volatile String awaitedPlaylistId;

    /**
     * Taken from each PLAY request and kept when the request has none; 2 marks a podcast track,
     * see podcastTrack.
     */
    public int playerType;
    /**
     * Index of the track held by the player, or -1 after stop; it can fall behind the list when a
     * screen hands over a new list, which onCompletion deals with.
     */
    public int playingIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only from onPrepared until releasePlayer; every getter checks it before calling the
     * player.
     */
    private boolean prepared;
    private boolean streaming;
    /** The current track was started for a podcast screen (player type 2), whose status lives in the shared cache. */
    private boolean podcastTrack;
    /**
     * A seek asked for before preparation, in milliseconds, or -1; onPrepared applies it only when
     * it is above 0.
     */
    private int pendingSeek = -1;
    private int awaitedIndex;
    private String awaitedTitle;
    private BroadcastReceiver loadReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Runs positionUpdater on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The updater posts itself again only while the state is Playing and the player is prepared,
     * so it stops by itself on pause, stop or a track change.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing && prepared) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
                intent.putExtra(EXTRA_FILE, currentItem.url);
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /**
     * Replacing the list leaves the player alone; onCompletion finds the playing track again in
     * the new list.
     */
    public static void setPlaylist(Playlist list) {
        playlist = list;
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A manager loaded a playlist. It is taken only when a play waits for it; the screens hand
     * their own lists over with setPlaylist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // The list is accepted only while a play is waiting for that id; endWait clears the id, so
        // loads that come later are ignored.
        if (loaded != null && loaded.id != null && loaded.id.equals(awaitedPlaylistId)) {
            playlist = loaded;
        }
    }

    /**
     * A manager expanded the list this template names. The expanded list reaches the service
     * through the screen that asked for it (setPlaylist on PLAYLIST_EXPANDED), and a waiting play
     * takes the list its LOAD brings, so the template itself is not kept.
     */
    static void onPlaylistExpanded(Playlist template) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            step(ACTION_NEXT.equals(action));
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ending the wait first unregisters the load receiver before the player is released.
        endWait();
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getNextAction() { return ACTION_NEXT; }

    public String getPrevAction() { return ACTION_PREVIOUS; }

    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** Milliseconds; -1 while nothing is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds; -1 while nothing is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            // The seek is kept until onPrepared applies it to the new player.
            pendingSeek = ms;
        }
    }

    public boolean isPlaying() { return playbackState == PlaybackState.Playing; }

    public boolean isPaused() { return playbackState == PlaybackState.Paused; }

    public boolean isStopped() { return playbackState == PlaybackState.Stopped; }

    public boolean isStreaming() { return currentItem != null && streaming; }

    public boolean isPlayingLocalFile() { return currentItem != null && !streaming; }

    public boolean isPrepared() { return prepared; }

    public boolean hasTrack() { return currentItem != null; }

    public int getPlayerType() { return playerType; }

    public PlaybackState getPlaybackState() { return playbackState; }

    public String getNowPlayingTitle() {
        // A missing or empty title falls back to the no_track string.
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The volatile field is read once into a local, so the null check and its use see the same
        // list.
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The screens say whether they show this service's list; playback does not depend on it. */
    public void setUiAttached(boolean attached) {
    }

    private void onPlay(Intent intent) {
        // -1 means the request names no track; play then goes by the title, resumes a paused track
        // or starts at index 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // A new PLAY replaces any play still waiting for a list.
        endWait();

        Playlist list = playlist;
        // Example: a download screen sends an id for a list that is not the current one; the list
        // is loaded first. With no id, or the current list's id, the current list plays at once.
        if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
            // Sent when a download finished: the list it names is loaded first.
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // If the prefix or the load intent is missing, the request ends here and nothing
            // plays.
            if (managerPrefix != null && loadIntent != null) {
                awaitPlaylist(playlistId, managerPrefix, loadIntent, index, title);
            }
            return;
        }
        play(index, seekTo, title);
    }

    private void awaitPlaylist(String playlistId, String managerPrefix, PendingIntent loadIntent,
            int index, String title) {
        // The id is set before the load is sent, so onPlaylistLoaded, called from a manager's
        // worker thread, accepts the list it brings.
        awaitedPlaylistId = playlistId;
        awaitedIndex = index;
        awaitedTitle = title;
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The id is copied before endWait clears it. Any of the three actions ends the
                // wait, but only PLAYLIST_LOADED plays, and only if the current list now has the
                // awaited id.
                String id = awaitedPlaylistId;
                endWait();
                Playlist list = playlist;
                if (intent.getAction().endsWith("broadcast.PLAYLIST_LOADED")
                        && list != null && id != null && id.equals(list.id)) {
                    // -1: a track that was waited for starts from the beginning.
                    play(awaitedIndex, -1, awaitedTitle);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is sent, so a quick reply is not missed.
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent cannot load anything, so the wait ends and nothing plays.
            endWait();
        }
    }

    private void endWait() {
        awaitedPlaylistId = null;
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    private void play(int index, int seekTo, String title) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        // The title search below runs when the index has no item or an item with another title;
        // with a null title the index is used as it is.
        AudioItem item = list.getItem(index);
        // The list may have changed since the request was made; the title finds the track again.
        if (title != null && (item == null || !title.equals(item.title))) {
            // The first track with the same title wins; if no title matches, the index stays as it
            // was.
            for (int i = 0; i < list.size(); i++) {
                if (title.equals(list.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // Example: a PLAY with no index while paused continues the paused track; in any other
        // state playback starts from the first track.
        if (!list.isValidIndex(index)) {
            if (playbackState == PlaybackState.Paused) {
                resume(seekTo);
                return;
            }
            index = 0;
        }
        item = list.getItem(index);
        // Same index, same URL and not stopped means the request resumes the current track,
        // applying any seek, instead of starting it again.
        if (index == playingIndex && item.matches(currentItem) && playbackState != PlaybackState.Stopped) {
            list.setCurrentIndex(index);
            resume(seekTo);
        } else {
            startTrack(list, index, seekTo);
        }
    }

    private void startTrack(Playlist list, int index, int seekTo) {
        AudioItem item = list.getItem(index);
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // Called before currentItem and podcastTrack change, so this marks the track being left as
        // STOPPED.
        setCacheStatus(CacheItem.CacheStatus.STOPPED);
        list.setCurrentIndex(index);
        playingIndex = index;
        currentItem = item;
        // Set before the state changes below, so the new track's cache record follows this
        // request's player type.
        podcastTrack = playerType == 2;
        pendingSeek = seekTo;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(intent);
        intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        broadcastManager.sendBroadcast(intent);
        try {
            // Sources in order: a downloaded file from the shared cache, then an asset under the
            // list's folder, then the URL. A remote track that has been cached plays from disk, so
            // streaming stays false.
            String cachedPath = getCachedPath(item.url);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(list.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.url);
            }
            // The state is set before prepareAsync, so onPrepared sees Preparing; preparation
            // errors arrive later through onError.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // If the data source cannot be set, the service stops and sends the error broadcast.
            fail();
        }
    }

    /** The downloaded file of this URL, when the shared cache holds it. */
    private String getCachedPath(String url) {
        AudioCacheMap map = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
        // hasFile requires the downloaded flag; the check that the file exists covers a file
        // deleted from disk, and in that case the track is streamed.
        if (map != null && map.hasFile(url)) {
            String path = map.getFilePath(url);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void resume(int seekTo) {
        // A negative value means no seek was asked for.
        if (seekTo >= 0) {
            seekTo(seekTo);
        }
        // When prepared, playback starts. A paused track that is not yet prepared goes back to
        // Preparing, so onPrepared starts it. While Preparing, nothing is needed.
        if (prepared) {
            if (playbackState != PlaybackState.Playing) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else if (playbackState == PlaybackState.Paused && player != null) {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // In any other state a pause does nothing.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Preparing) {
            // onPrepared leaves a paused track paused.
            setState(PlaybackState.Paused);
        }
    }

    private void step(boolean forward) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        if (forward) {
            // If advance reports no next track, the current track keeps playing.
            if (!list.advance(Playlist.AdvanceSource.MANUAL)) {
                return;
            }
        } else {
            list.previous();
        }
        // Whatever index is current after the step starts from the beginning.
        startTrack(list, list.getCurrentIndex(), -1);
    }

    private void stop() {
        endWait();
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        setState(PlaybackState.Stopped);
        currentItem = null;
        playingIndex = -1;
        // stopSelf ends the started state; screens still bound keep the instance alive.
        stopSelf();
    }

    /** The error follows the stop, so a screen that blanks its title on Stopped still shows it. */
    private void fail() {
        // stop runs first, so the Stopped broadcast goes out before the error.
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        // The flag is cleared before release, so no getter calls a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers filter on CATEGORY_DEFAULT, so every broadcast carries it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        Playlist list = playlist;
        if (list != null) {
            // The list's copy of the state lets AudioListAdapter show the play state on the
            // current row.
            list.playbackState = state;
        }
        // Playing maps to STREAMING or PLAYING, Paused to PAUSED and Stopped to STOPPED; Preparing
        // leaves the record unchanged.
        if (state == PlaybackState.Playing) {
            setCacheStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        } else if (state != PlaybackState.Preparing) {
            setCacheStatus(state == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED : CacheItem.CacheStatus.STOPPED);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // With no track, the empty item is sent.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
        // The updater is removed and then posted again, so only one update chain runs.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
    }

    /**
     * The podcast screens read the current track's play status from its record in the shared
     * cache, as the lists' CacheSyncTask writes it. A track left behind becomes STOPPED only where
     * its record says it plays.
     */
    private void setCacheStatus(CacheItem.CacheStatus status) {
        AudioCacheMap map = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
        // Only podcast tracks are written, and only while the shared map is registered.
        if (map == null || !podcastTrack || currentItem == null) {
            return;
        }
        CacheItem.CacheStatus old = map.getStatus(currentItem.url);
        // Example: a track left behind whose record says DOWNLOADED keeps DOWNLOADED; STOPPED
        // replaces only PLAYING, STREAMING or PAUSED.
        if (status != CacheItem.CacheStatus.STOPPED || old == CacheItem.CacheStatus.PLAYING
                || old == CacheItem.CacheStatus.STREAMING || old == CacheItem.CacheStatus.PAUSED) {
            map.setStatus(currentItem.url, status);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A seek to 0 is skipped because a prepared track starts there anyway.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        // A track paused during preparation stays prepared but not started until resume starts it.
        if (playbackState == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        if (list != null && !currentItem.matches(list.getItem(playingIndex))) {
            // A screen handed over a refreshed list, which holds the track at another place.
            playingIndex = list.indexOf(currentItem);
        }
        if (list != null && list.isValidIndex(playingIndex)) {
            // The finished track is made current before advance, so the next track is counted from
            // it even if a screen moved the list's current index.
            list.setCurrentIndex(playingIndex);
            // advance picks the next track; when it returns false, playback stops.
            if (list.advance(Playlist.AdvanceSource.COMPLETED)) {
                startTrack(list, list.getCurrentIndex(), -1);
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
