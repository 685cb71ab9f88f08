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
 * IntentService handles LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * handled in onStartCommand on the main thread, so it can reach work already running; that is why
 * the shared fields are volatile.
 */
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
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, one day. This is used when a LOAD intent has
     * no max-age extra.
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
    public static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager";
    /**
     * Static, so it is shared with callers of getCurrentPlaylist outside the service. It is
     * replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    /**
     * True while a manager runs in this process. A status persisted as LOADING, EXPANDING or
     * SAVING by a process that died before finishing holds only while this is true.
     */
    private static volatile boolean running;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast37563_PlaylistManager() {
        super("Podcast37563_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, str);
        // A max age of 0 turns off the freshness check, so a saved playlist is read however old it
        // is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every ACTION_ constant starts with this prefix. The EXTRA_ keys use a different prefix and
     * do not match it.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    private Playlist loadPlaylist(String str, long j) {
        this.loader = new Playlist.PlaylistFile();
        if (this.loader == null) {
            return null;
        }
        PlaylistStatus errorStatus;
        try {
            Playlist playlist;
            // The time is taken before load() runs, so slow file I/O does not make the file look
            // older.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.readHeader(this, str);
            // If the loader was cancelled or failed, null is returned and the status stays as it
            // was. The caller then reports a cancelled load as such.
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                long j2 = currentTimeMillis - this.loader.timestamp;
                // An age of 0 or less means no limit. Example: saved 3,600,000 ms ago with a max
                // of 86,400,000 → FRESH. A negative age, from a timestamp in the future, counts as
                // STALE.
                if (j <= 0 || (j2 >= 0 && j2 <= j)) {
                    playlist = this.loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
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
        } catch (IOException e2) {
            e2.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return null;
    }
    
    /**
     * Reads the status the service saved. It works from any component, even when the service is
     * not running. valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        PlaylistStatus status = (sharedPreferences == null || !sharedPreferences.contains(KEY_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        if (!running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
                || status == PlaylistStatus.SAVING)) {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }
    
    private void broadcastPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, str);
        this.broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (str != null) {
            intent.putExtra(EXTRA_FILENAME, str);
        }
        if (str2 != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, str2);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously, so a getStatus call straight after sees the new value.
     */
    private void saveStatus(String str, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String str) {
        // A null playlist or a null or empty filename is reported as a save error without touching
        // the file.
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistFile(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, str);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(str);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
        }
    }
    
    /**
     * Every status change is persisted as well as kept in memory, so the static is* checks stay in
     * step with the service.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(KEY_STATUS, playlistStatus);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING. Otherwise it is marked cancelled if
        // it can be cancelled or is still processing.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !this.loader.isPending() && !this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // The expander is cancelled if it is running or has finished.
        if (!(this.expander == null || !this.expander.isRunning() && !this.expander.isDone())) {
            this.expander.cancel();
        }
        running = false;
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            long longExtra;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day. createLoadIntent passes 0, which means no
                // limit.
                longExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                playlist = loadPlaylist(stringExtra, longExtra);
                // This is checked after loading, so a cancel that arrives during the read wins
                // even if a playlist was returned.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast, so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, stringExtra);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(intent2);
                        return;
                    }
                    return;
                } else {
                    intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    intent.addCategory("android.intent.category.DEFAULT");
                    // The status here says why loading failed: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING if the loader failed.
                    intent.putExtra(EXTRA_STATUS, this.status.name());
                    intent.putExtra(EXTRA_FILENAME, stringExtra);
                    this.broadcaster.sendBroadcast(intent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist2 = currentPlaylist;
                if (playlist2 != null) {
                    String str = playlist2.id;
                    // All four resource ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int intExtra = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int intExtra2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int intExtra3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int intExtra4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String stringExtra2 = intent.getStringExtra(EXTRA_FILENAME);
                    // The save-after-expanding flag counts only when the filename is not an empty
                    // string; otherwise it is forced to false.
                    boolean booleanExtra = ("".equals(stringExtra2) ? 0 : 1) != 0 ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        return;
                    } else if (playlist2 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.url);
                            if (this.expander != null) {
                                String[] stringArray = resources.getStringArray(intExtra);
                                String[] stringArray2 = resources.getStringArray(intExtra2);
                                String[] stringArray3 = resources.getStringArray(intExtra3);
                                String[] stringArray4 = resources.getStringArray(intExtra4);
                                Playlist.PlaylistExpander expander = this.expander;
                                // The expanded playlist keeps the source playlist's title,
                                // description, subtitle and type.
                                expander.title = playlist2.title;
                                expander.description = playlist2.description;
                                expander.subtitle = playlist2.subtitle;
                                expander.type = playlist2.type;
                                playlist = expander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // This is checked before the result, so a cancel during expand() is reported
                    // even if a playlist was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist2);
                        if (playlist != null) {
                            Intent intent3 = new Intent();
                            intent3.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            intent3.addCategory("android.intent.category.DEFAULT");
                            playlist.folder = playlist2.folder;
                            playlist.className = playlist2.className;
                            playlist.shortClassName = playlist2.shortClassName;
                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // get the expanded playlist.
                            currentPlaylist = playlist;
                            intent3.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(intent3);
                        }
                        if (booleanExtra) {
                            savePlaylist(playlist, stringExtra2);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str);
                        return;
                    }
                }
                // Reached when there is no current playlist to expand. The error therefore carries
                // neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (!ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // The cancelled flag is never reset, so it stays set for the rest of this service
        // instance's life. The CANCEL intent is still passed to super and queued; onHandleIntent
        // does nothing with it.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }
}
