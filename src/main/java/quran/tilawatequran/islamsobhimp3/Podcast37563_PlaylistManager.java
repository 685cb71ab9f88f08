/*
 * Loads, expands and saves a playlist on the IntentService worker thread. It records every step's
 * status both in a field and in private SharedPreferences, and reports results as local
 * broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE. Loading reads a file header first
 * and reads the body only when the file is young enough; expanding builds a new playlist from four
 * string-array resources; saving writes the current playlist to a file. The static currentPlaylist
 * links these steps: a successful load or expansion replaces it, and EXPAND and SAVE read it.
 * CANCEL is handled in onStartCommand on the main thread, setting volatile flags that the worker
 * checks after each long step.
 */
package quran.tilawatequran.islamsobhimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37563_PlaylistManager extends IntentService {
    public static final String ACTION_BROADCAST_ERROR = "quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_CANCEL = "quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.action.SAVE";
    /**
     * 86400000 ms is 24 hours, used only when a LOAD intent carries no max-age extra;
     * createLoadIntent puts 0 instead, which turns the age check off.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * setStatus writes the status name under this key and getStatus reads it back, so callers
     * outside the service can see progress.
     */
    public static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager";
    /**
     * Static, so it outlives each short-lived service instance; EXPAND and SAVE read it, and a
     * successful load, a successful expansion or setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread after loading or
     * before expanding; volatile makes the write visible there.
     */
    private volatile boolean cancelled;
    /**
     * True while a manager runs in this process. A status persisted as LOADING, EXPANDING or
     * SAVING by a process that died before finishing holds only while this is true.
     */
    private static volatile boolean running;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can cancel an expansion
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * In-memory copy of the last status, kept in step with the persisted one by setStatus;
     * broadcasts report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast37563_PlaylistManager() {
        super("Podcast37563_PlaylistManager");
    }

    /**
     * Builds a LOAD request with max age 0, so loadPlaylist accepts the file whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the preferences name with a trailing dot appended.
     */
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Reads only the header first, to get the file's timestamp, and reads the full playlist only
     * if the age fits. Example: with maxAgeMillis 86400000, a file written 1000 ms ago is read and
     * marked FRESH, and one written 90000000 ms ago is marked STALE and yields null. A timestamp
     * in the future gives a negative age and counts as stale, unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile == null) {
            return null;
        }
        PlaylistStatus errorStatus;
        try {
            Playlist playlist;
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistFile.readHeader(this, filename);
            // If the playlist file was cancelled or failed, null is returned and the status stays as
            // it was. The caller then reports a cancelled load as such.
            if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                long ageMillis = currentTimeMillis - this.playlistFile.timestamp;
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = this.playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before the caller checks for a
                    // cancel, so a body read during a cancelled load still reaches it.
                    AudioService.setPlaylist(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
            } else {
                playlist = null;
            }
            return playlist;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return null;
    }
    
    /**
     * A missing key gives UNKNOWN. A stored string that is not a PlaylistStatus constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = (sharedPreferences == null || !sharedPreferences.contains(KEY_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        if (!running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
                || status == PlaylistStatus.SAVING)) {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Reports this.status, so setStatus must run before each call. The filename and playlist id
     * are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so the new status is stored before the next step runs.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast, and nothing is written. Otherwise the status goes SAVING, then SAVED with a saved
     * broadcast, or ERROR_SAVING if write throws an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Every status change goes through here, so the field and the persisted value stay equal.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(KEY_STATUS, playlistStatus);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the reset in onDestroy; while this is false, getStatus turns persisted
        // LOADING, EXPANDING or SAVING into UNKNOWN.
        running = true;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The playlist file is left alone while the status is SAVING. Otherwise it is marked
        // cancelled if it can be cancelled or is still processing.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // The expander is cancelled if it is running or already done.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isDone())) {
            this.expander.cancel();
        }
        // Cleared after in-flight work has been told to cancel, so later getStatus calls treat any
        // leftover in-progress status as UNKNOWN.
        running = false;
        super.onDestroy();
    }
    
    /**
     * Runs on the single worker thread, one intent at a time. LOAD sets LOADING, checks the
     * filename and calls loadPlaylist. It then checks for a cancel, and after that sends LOADED or
     * NOT_LOADED. The FRESH status set by loadPlaylist is not changed on success.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            long maxAgeMillis;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // This is checked after loading, so a cancel that arrives during the read wins
                // even if a playlist was returned.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published as the shared playlist before the broadcast, so a receiver
                        // that calls getCurrentPlaylist sees the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    return;
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here says why loading failed: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING if the playlist file failed.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist; without one it falls through to ERROR_EXPANDING
                // with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // Each of the four extras must name a string-array resource; an absent extra
                    // yields 0, which is not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save even if the flag is set. A null
                    // filename does not, and savePlaylist then reports ERROR_SAVING after the
                    // expansion.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(current.id, current.url);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The volatile field is read once, so the same expander object is
                                // configured and run.
                                Playlist.PlaylistExpander expander = this.expander;
                                expander.title = current.title;
                                expander.description = current.description;
                                expander.subtitle = current.subtitle;
                                expander.type = current.type;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancel seen after expansion wins even if a playlist was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the old playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(current);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Folder and class names are copied from the old playlist, because the
                            // expander was given only its id, url, title, description, subtitle
                            // and type.
                            playlist.folder = current.folder;
                            playlist.className = current.className;
                            playlist.shortClassName = current.shortClassName;
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saves the newly expanded playlist, moving the status from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (!ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches the job in progress
     * instead of waiting behind it. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent does nothing with it. The cancelled flag is not reset on this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                // Marks the playlist file cancelled directly, so its isCancelled check and the
                // worker's checks see the cancel.
                this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks for the service to stop, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
