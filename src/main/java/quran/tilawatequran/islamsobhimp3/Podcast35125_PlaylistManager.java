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

/**
 * IntentService that loads, saves and expands the current playlist on its worker thread. Intents
 * are handled one at a time in arrival order. Each step is persisted to SharedPreferences, so
 * other components can query it through getStatus, and each outcome is reported by a local
 * broadcast.
 */
public class Podcast35125_PlaylistManager extends IntentService {
    /**
     * The status is stored in this file under KEY_STATUS. saveStatus and the static getStatus
     * must use the same name.
     */
    static final String PREFS_NAME = "quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager";

    private static final String PREFIX = "quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.";

    /**
     * An action to cancel the current operation.
     */
    private static final String ACTION_CANCEL =
            "quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.action.CANCEL";

    /**
     * An action to load the playlist stored in a file.
     */
    private static final String ACTION_LOAD =
            "quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.action.LOAD";

    /**
     * An action to save the current playlist to a file.
     */
    private static final String ACTION_SAVE =
            "quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.action.SAVE";

    /**
     * An action to expand the current playlist's files and optionally save the expanded playlist
     * to a file.
     */
    private static final String ACTION_EXPAND =
            "quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.action.EXPAND";

    /**
     * Carries EXTRA_STATUS with the name of the in-memory status. EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID are added only when they are non-null.
     */
    private static final String BROADCAST_ERROR =
            "quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.ERROR";

    // The key of the extra that contains the filename of the playlist file.
    private static final String EXTRA_FILENAME =
            "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILENAME";

    // The key of the extra that contains the app resource ID of the array of files.
    private static final String EXTRA_FILES_RES_ID =
            "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILES_RES_ID";

    // The key of the extra that contains the app resource ID of the array of descriptions.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // The key of the extra that contains identifier of a playlist.
    private static final String EXTRA_PLAYLIST_ID =
            "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.PLAYLIST_ID";

    // The key of the extra that contains the status of the manager.
    private static final String EXTRA_STATUS =
            "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.STATUS";

    // The key of the extra that contains the maximum age that a file is allowed to have in
    // milliseconds. Only effective when loading a playlist file.
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The key of the extra that contains a boolean indicating whether to save the playlist after
    // it is expanded. Only effective when expanding a playlist.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The key of the extra that contains the app resource ID of the array of titles.
    private static final String EXTRA_TITLES_RES_ID =
            "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Only read by the expand action, like the other resource ID extras.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // The key under which to store the status of the manager. Used when saving and reading its
    // value.
    private static final String KEY_STATUS = "STATUS";

    // The default maximum age of a playlist file when loading it.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Broadcast action for a successful load. It carries the filename and the loaded playlist's
     * id.
     */
    private static final String BROADCAST_LOADED =
            "quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_STATUS so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private static final String BROADCAST_NOT_LOADED =
            "quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_SAVED =
            "quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Carries only the id of the expanded playlist.
     */
    private static final String BROADCAST_EXPANDED =
            "quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // The playlist most recently loaded or expanded.
    private static Playlist currentPlaylist;

    /**
     * Obtained in onCreate. All results go through it, so receivers must register with
     * LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because it is set on the main thread in onStartCommand and read on the worker
     * thread. It is never reset within an instance.
     */
    private volatile boolean cancelled;

    /**
     * True while a manager runs in this process. A status persisted as LOADING, EXPANDING or
     * SAVING by a process that died before finishing holds only while this is true.
     */
    private static volatile boolean running;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * mark a read as CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the persisted status. broadcastError reports this copy, so setStatus must
     * run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast35125_PlaylistManager() {
        super("Podcast35125_PlaylistManager");
    }

    /**
     * Creates an intent to start the manager with the caller instructing it to load a playlist
     * from a file. The maximum age is set to 0, so the file's age is not checked.
     *
     * @param context the caller context.
     * @param filename the name of the file to read the playlist from.
     * @return the created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast35125_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off. Without this extra, onHandleIntent would fall back to the
        // one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return the prefix of the manager's action and broadcast names.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Gets the persisted status of the manager.
     *
     * @param context the caller context.
     * @return the status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to UNKNOWN when nothing has been persisted yet.
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that names no constant. Only
            // saveStatus writes this key, always with name().
            status = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        if (!running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
                || status == PlaylistStatus.SAVING)) {
            status = PlaylistStatus.UNKNOWN;
        }

        return status;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename the name of the file to read the playlist from.
     * @param maxAgeMillis the maximum age that the file is allowed to have in
     *                            milliseconds. The age is calculated as the number of milliseconds
     *                            that have passed between the file's timestamp and the current
     *                            system time. If this value is not positive the age is not
     *                            checked.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null unless the header is read without cancellation or error and the age check
        // passes. On cancellation or a header error no status is set here, so the caller's LOADING
        // remains.
        Playlist retval = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the header is read, so the time spent reading does not add to the
                // file's age.
                long currentTime = System.currentTimeMillis();
                playlistFile.readHeader(this, filename);
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.hasFailed()) {
                        long age = currentTime - playlistFile.timestamp;
                        // A timestamp in the future gives a negative age and fails the check when
                        // a limit is set. Example: a limit of 86400000 with a file 25 hours old
                        // gives an age of 90000000, so the status is STALE.
                        if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                            retval = playlistFile.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before the caller checks for cancellation, sets
                            // currentPlaylist and broadcasts.
                            AudioService.onPlaylistLoaded(retval);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist the playlist to save to a file.
     * @param filename the name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Try saving the playlist to the file and broadcast the result.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before writing, so onDestroy leaves this write running instead of marking it
            // cancelled.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // A null playlist or a null or empty filename lands here. A null filename is left out
            // of the error broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the current playlist for the manager.
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether the manager is currently expanding a playlist.
     *
     * @param context the caller context.
     * @return true if it is, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean retval = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            retval = true;
        }

        return retval;
    }

    /**
     * Returns whether the manager is currently loading a playlist file.
     *
     * @param context the caller context.
     * @return true if it is, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean retval = false;
        PlaylistStatus status = getStatus(context);
        // The answer comes from the persisted status; getStatus counts a step still in progress
        // only while a manager runs. EXPANDING counts here and in isSaving.
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            retval = true;
        }

        return retval;
    }

    /**
     * Returns whether the manager is currently saving a playlist file.
     *
     * @param context the caller context.
     * @return true if it is, false otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean retval = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            retval = true;
        }

        return retval;
    }

    // Sends a message that there is an error condition.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Sends a message that a playlist has been saved.
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Saves a status under the given key as the name of the enum constant.
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus elsewhere sees the new value as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    // Sets the current playlist for the manager.
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives service instances and is shared by all of them.
        currentPlaylist = playlist;
    }

    // Sets the status of the manager and persists it.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any tasks if needed.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        running = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // LOADING is persisted before the filename is validated.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day. It applies only when
                // the extra is absent.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns. A cancelled load
                    // discards the playlist even though AudioService was already told about it.
                    if (!cancelled &&
                            (playlistFile == null || !playlistFile.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        boolean loaded = false;
                        if (playlist != null) {
                            loaded = true;
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            Podcast35125_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (!loaded) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                            // still LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so a concurrent setCurrentPlaylist does not change
                // the playlist mid-expansion.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expanded = null;
                    String playlistId = current.id;
                    // A missing resource ID stays 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    current.id, current.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied before the tracks are added, so the built
                                // playlist keeps these fields along with the id and name.
                                expander.description = current.description;
                                expander.album = current.album;
                                expander.artist = current.artist;
                                expander.artwork = current.artwork;
                                expanded = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander gives CANCELLED_EXPANDING even if a playlist was
                    // already built.
                    if (expander == null || !expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(current);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                expanded.folder = current.folder;
                                expanded.className = current.className;
                                expanded.shortClassName = current.shortClassName;
                                // Replaced before the broadcast and before the optional save,
                                // which saves the expanded playlist.
                                Podcast35125_PlaylistManager.currentPlaylist = expanded;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding) {
                                // The final status becomes SAVED or ERROR_SAVING instead of
                                // EXPANDED.
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the worker at once instead of waiting
        // behind the intent being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
