/*
 * Runs an audio playlist screen. It builds or loads a track list, shows it in a RecyclerView, and
 * sends play, pause, seek and navigation to a bound AudioService, whose local broadcasts update
 * the seek bar, title, play/pause buttons and the blinking paused time. The list comes straight
 * from resource arrays or, when expandable, from Audio542678_PlaylistManager through LOAD, EXPAND
 * and SAVE intents that answer through PlaylistManagerReceiver, and syncServicePlaylist then fits
 * it to what the service already plays. The playlist and audioService fields are the shared state,
 * and many controls first check isCurrentPlaylistActive. Receivers and the service binding live
 * from onStart to onStop, and repeat and shuffle choices persist in shared preferences.
 */
package quran.tilawatequran.islamsobhimp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import quran.tilawatequran.islamsobhimp3.AudioService.PlaybackState;
import quran.tilawatequran.islamsobhimp3.Playlist.RepeatMode;
import quran.tilawatequran.islamsobhimp3.Playlist.ShuffleMode;

/**
 * Passes itself as the list's click, context menu and adapter listeners, so the adapter built in
 * refreshList reports rows and menus back into this activity.
 */
public class Audio542678 extends AndromoActivity implements View.OnClickListener, ListItemEvents.ItemClickListener,
        ListItemEvents.ContextMenuListener, AudioListAdapter.AdapterDataListener,
        AudioListAdapter.AdapterEventListener {

    /**
     * Ids of the two managed dialogs. DLGID_PROGRESS shows while a background task fetches track
     * details, and DLGID_TRACKINFO then shows them; onCreateDialog and onPrepareDialog switch on
     * these values.
     */
    private static final int DLGID_TRACKINFO = 2;
    private static final int DLGID_PROGRESS = 3;

    /**
     * Context menu group ids name the action, while each menu item's own id carries the list
     * position. onContextItemSelected reads the action from getGroupId and the track index from
     * getItemId, so these values must stay distinct from each other.
     */
    private static final int CM_GROUPID_RINGTONE = 1;
    private static final int CM_GROUPID_NOTIFICATION = 2;
    private static final int CM_GROUPID_ALARM = 3;
    private static final int CM_GROUPID_SHARE = 4;
    private static final int CM_GROUPID_TRACKINFO = 6;
    private static final int CM_GROUPID_DOWNLOAD = 11;
    private static final int CM_GROUPID_DOWNLOAD_NO_PLAY = 12;
    private static final int CM_GROUPID_DOWNLOAD_CANCEL = 13;
    private static final int CM_GROUPID_PLAY = 14;
    private static final int CM_GROUPID_PLAY_NOTIFY = 15;
    private static final int CM_GROUPID_PAUSE = 16;
    private static final int CM_GROUPID_STOP = 17;
    private static final int CM_GROUPID_REPLAY = 18;
    private static final int CM_GROUPID_DELETE = 19;

    private static boolean firstRun = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentReachChecker parentChecker = new AndromoActivity.ParentReachChecker();

    /**
     * Theme index used for the share fallback title; -1 marks it unset until onCreate resolves it
     * through ActivityHelper.
     */
    int themeIndex = -1;

    private int toolbarColor;

    /**
     * Ringtone request carried across the permission round trips: type 1, 2 or 3 for ringtone,
     * notification or alarm, plus the list position. Both return to -1 once the request finishes
     * or is refused, and onActivityResult resumes only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Each use checks it for
     * null, because buttons and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * serviceBinding stays true from bindService until onStop; together with serviceBound it keeps
     * onStart from binding a second time before the connection callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Used for downloads, deletes and cache status when present; callers that need it fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private StatusListener cacheObserver;
    /**
     * Last text put into the title view, kept so it survives recreation and so state handlers can
     * tell whether the title still shows the no_track text.
     */
    private String statusText;
    /**
     * Switches for the context menu entries and the share action; both onCreateContextMenu and the
     * selection handlers check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Phase of the paused-time blink, flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Color for the transport icons, title and time texts; applyThemeColors replaces it with a
     * color derived from the toolbar.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat indicators in their off state, derived from the toolbar
     * color and accentColor.
     */
    private int dimColor = 0xDFFFFFFF;

    /**
     * The activity's own list, built in onCreate or replaced by PlaylistManagerReceiver.
     * onServiceConnected swaps it for the service's instance when the two match, so both then
     * share one object.
     */
    private Playlist playlist;
    private PlaybackSource playerType = PlaybackSource.STREAM;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks touch
     * dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track requested by the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
     * by onServiceConnected or refreshList, whichever first has both a service and a list.
     */
    private int autoPlayIndex = -1;

    /**
     * Local broadcasts only: receivers registered here get intents sent through the same
     * LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int displayRotation = -1;

    /**
     * True when the resource arrays must be expanded by the playlist manager. It decides between
     * loading through the manager service and building from resources, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Cache reconciliation task; onStop cancels it.
     */
    private Audio542678.CacheSyncTask cacheTask;

    /**
     * Asks to start track 0 once service and list are ready; onCreate sets it false.
     */
    private boolean autoPlayFirst;

    private boolean retainingInstance;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * refreshSpinning remembers a spin requested while the menu item did not exist yet;
     * refreshNeeded decides whether the refresh item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;

    /**
     * Track info dialog state. onPrepareDialog copies these strings into the dialog and
     * onSaveInstanceState writes them out, so a recreated activity shows the same details at the
     * same scroll offset.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    InfoLoadTask trackInfoTask;

    /**
     * Item whose info is being fetched. A non-null value makes the progress dialog start a fetch,
     * and it is saved so a fetch restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URI of the last item shown with empty info, which hasNewHtml compares against. Declared
     * volatile, so writes are seen by other threads without locking.
     */
    volatile String lastHtml;

    /**
     * Content view inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState find the
     * dialog's child views through it.
     */
    private View trackInfoView;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() may return null, which the null
            // checks that follow allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls from the service before the list handling below changes
            // anything.
            updatePlayerUi();
            // Resumes the paused-time blink when the newly bound service is paused on this list.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // Three cases. A non-empty service list that matches is adopted, and the adapter
                // is pointed at it. A non-empty list that differs is left alone. A service with no
                // tracks receives the activity's list.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setUiAttached(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setUiAttached(false);
                }
                // An intent-requested track wins over autoPlayFirst. Both are cleared after one
                // play, so a later rebind does not restart playback.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // Runs in every case, so the indicators show the stored modes even when no list exists
            // yet.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference, so null checks alone
            // do not reveal a disconnection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The shared cache file is opened before the per-activity file is passed to
            // openFile.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFileName("audio_cache.dat");
            cacheService.openFile("Audio542678_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its reference; only the flag and the observer are reset.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkRunnable blinker = new BlinkRunnable(
            new Runnable() {
                // Each tick shows or hides the current time and flips blinkVisible, so two ticks
                // make one blink. The null check covers ticks before the view is first looked up.
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms while the service plays, so updates stop on their own once playback pauses or ends.
     * onStop clears seekBar, which also ends the chain at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();

                // -1 means the service has no position, and the label then reads 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the file
     * may be. Nothing returns here; the result arrives later as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylistService(long maxAgeMilliSecs) {
        Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.Audio542678.PlaylistManager.action.LOAD", null,
                this, Audio542678_PlaylistManager.class);

        intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILENAME", "Audio542678_playlist.json");
        intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Builds share text and wraps it in listening_to. With title T, artist A, album B and year Y
     * the label is "T (A, B, Y)"; album and year alone give "T (B, Y)"; year alone gives "T (Y)";
     * no metadata leaves "T". A remote item then gets a space and its URL. Without a title the
     * label is just the URL, or empty when that is empty too; a null item also gives an empty
     * label.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackLabel = "";

        if (item != null) {
            String label = item.title;

            if (label == null || label.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    trackLabel = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                StringBuilder sb;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            sb = new StringBuilder();
                            sb.append(label);
                            sb.append(", ").append(year);
                            label = sb.toString();
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            sb = new StringBuilder();
                            sb.append(label);
                            sb.append(", ").append(year);
                            label = sb.toString();
                        }
                    } else if (hasYear) {
                        sb = new StringBuilder();
                        sb.append(label);
                        sb.append(year);
                        label = sb.toString();
                    }
                    label += ")";
                }
                // The URL is appended only on the titled path; the untitled path already used the
                // URL as the whole label.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.url;
                }
                trackLabel = label;
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Last step before setting a sound: it stores the request, then either asks for
     * WRITE_EXTERNAL_STORAGE or, when that is already granted, starts the ringtone service. The
     * type doubles as the permission request code. Example: type 2 for position 4 without
     * permission requests code 2, and a later grant calls startSetRingtoneService(4,
     * TYPE_NOTIFICATION).
     */
    private void checkStoragePermissionAndSet(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a dialog explains first; OK requests the
            // permission, while Cancel, any other button or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type rather than the argument, since the
                                        // listener runs later and onRequestPermissionsResult reads
                                        // the same stored pair.
                                        ActivityCompat.requestPermissions(Audio542678.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
                return;
            }
            // Returns without clearing the pending pair, because onRequestPermissionsResult still
            // needs the item index.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Only types 1, 2 and 3 start anything; any other value falls through and just clears the
        // pending pair.
        switch (type) {
            case 1:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Shows a message with OK and Cancel, both wired to the same listener, which tells them apart
     * by its which argument; back or a touch outside goes to cancelListener.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null URI that differs from lastHtml; null never counts as new, so an item
     * without a URI takes the empty info path.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Finishes a track info fetch. Task state is cleared at once; then, on the handler, the
     * progress dialog is removed, the info fields are filled and the info dialog is shown. Artist,
     * album and year are blanked, so onPrepareDialog hides those sections on this path.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String separator;
                    String streamStatus = "";

                    removeDialog(DLGID_PROGRESS);
                    // Identity comparison: only the shared TrackInfo.empty() instance counts as "no
                    // info". Other TrackInfo objects always fill in the stream status lines.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        // With a stream name, the title becomes the item title, a blank line and
                        // the stream name, joined with the platform line separator.
                        separator = System.getProperty("line.separator");
                        if (trackInfo.getStreamName().length() > 0)
                            trackInfoTitle = item.title + separator + separator + trackInfo.getStreamName();
                        else
                            trackInfoTitle = item.title;

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        streamStatus = getString(
                                trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = streamStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLGID_TRACKINFO);
                    // Remembers a URI shown without info so the next request for that live item
                    // skips the query. Example: the first request for URI U finds lastHtml
                    // different and queries; if the query returns the empty info, lastHtml becomes
                    // U and later requests for U come straight here.
                    if (trackInfo == TrackInfo.empty()) lastHtml = item.url;
                }
            });
        }
    }

    /**
     * Always returns "audio_event", the lower-cased "Audio" plus "_event".
     */
    private static String getEventKey() {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    /**
     * A named preferences file shared by every activity that opens this name, unlike
     * getPreferences in saveListPosition, which belongs to this activity class alone. It holds
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("quran.tilawatequran.islamsobhimp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored preference first, then the activity's list, then the service, then OFF.
     * loadRepeatPref supplies OFF for an absent key and returns null only when getPrefs does, so
     * the later fallbacks apply only in that case.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL; the stored PLAYLIST_MODE wins
     * whenever preferences are available.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position plays
     * that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's id is the list position and its group id the action, which
     * onContextItemSelected decodes. Track info appears only for a non-null item, and the ringtone
     * entry also needs hasPhoneService. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_GROUPID_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CM_GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CM_GROUPID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CM_GROUPID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CM_GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542678_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent activities, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen opened by requestWriteSettingsPermission with
     * code 50. If writing is now allowed and a request is pending, the ringtone flow continues
     * with the storage check; otherwise the pending request is dropped. Every code still reaches
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Must equal the code used in requestWriteSettingsPermission; the two are separate local
        // constants.
        final int REQUEST_CODE_WRITE_SETTINGS = 50;

        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player bar buttons. Play, pause and stop act only once the service is bound. Prev
     * and next go to the service while it plays this list; otherwise they only move the selection
     * in the local list and redraw it.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The list is handed over before the play intent, so the service plays
                        // from it at its current index, or at 0 when there is no list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // audioService is non-null here because isCurrentPlaylistActive checks it.
                    if (isCurrentPlaylistActive()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistActive()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // Moves the local selection only; nothing plays until play is pressed.
                            playlist.advance(Playlist.AdvanceSource.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode stores the choice and
                // shows the toast.
                case R.id.indicator_shuffle:
                    ShuffleMode mode = getShuffleMode();

                    if (mode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    RepeatMode repeat = getRepeatMode();

                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                    switch (repeat) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the list position set in
     * onCreateContextMenu. Items with id -1 and unknown groups go to the superclass; each handled
     * group returns true, even when a guard makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();
            Intent intent;

            switch (groupId) {
                // Types 1, 2 and 3 match the switch in checkStoragePermissionAndSet and the
                // request codes in onRequestPermissionsResult, so they must stay in step across
                // these three groups.
                case CM_GROUPID_RINGTONE:
                    if (ringtoneEnabled) {

                        // On Android 6 and higher, writing system settings needs its own permission
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case CM_GROUPID_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case CM_GROUPID_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case CM_GROUPID_SHARE:
                    if (shareEnabled) {
                        // If the label is empty the theme title is shared instead; a missing item
                        // or list shows an error toast and no chooser opens.
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String sharedText = getNowPlayingText(audioItem);

                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, ActivityHelper.getThemeTitle(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {

                            // Show the "Share with" screen
                            startActivity(intent);
                        }
                    }
                    break;
                // Downloads and then plays the item, skipping live streams and items that are not
                // cacheable. The play intent carries the index, playlist id, manager prefix,
                // optional title and a PendingIntent that reloads the playlist file, so the cache
                // service can fire the whole play request later.
                case CM_GROUPID_DOWNLOAD:  // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
                            Playlist list = null;
                            Intent loadIntent;
                            Intent playIntent;
                            // Each PendingIntent gets its own request code from
                            // NotificationIds.next(). With flags 0, a PendingIntent whose intent
                            // differs only in extras and shares a code would return the existing
                            // one with its old extras.
                            int notificationId = NotificationIds.next();
                            PendingIntent pendingIntent;
                            String title = audioItem.title;

                            list = playlist;
                            playIntent = new Intent("quran.tilawatequran.islamsobhimp3.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", index);
                            playIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                playIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYLIST_MANAGER_PREFIX", Audio542678_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TITLE", title);
                            }
                            loadIntent = Audio542678_PlaylistManager.createLoadIntent(this, "Audio542678_playlist.json");
                            playIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                            if (pendingIntent != null) {
                                // Direct call when the cache service is bound; otherwise the same
                                // download goes by intent, with AUTOPLAY true and the
                                // PendingIntent to fire.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.url, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", true);
                                    intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same guards as download-and-play, but with autoplay off and no play intent.
                case CM_GROUPID_DOWNLOAD_NO_PLAY:  // Download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url, false);
                            } else {
                                intent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", audioItem.url);
                                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case CM_GROUPID_DOWNLOAD_CANCEL:  // Cancel Download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Both play groups start the track the same way.
                case CM_GROUPID_PLAY:
                case CM_GROUPID_PLAY_NOTIFY:
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case CM_GROUPID_PAUSE:  // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and replay act on the service only while it is playing this
                        // playlist and the chosen item is current. Otherwise they do nothing.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setUiAttached(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CM_GROUPID_STOP:  // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setUiAttached(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // On the current track of the active list it seeks to 0 and resets the stored
                // progress. On any other track only the stored progress is reset, and only with a
                // bound cache service. The list is redrawn only when one of these ran.
                case CM_GROUPID_REPLAY:  // Reset
                    boolean refreshList = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setUiAttached(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                            }
                            refreshList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                                refreshList = true;
                            }
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the item's cached file, directly or through a DELETE intent to
                // AudioCacheService.
                case CM_GROUPID_DELETE:  // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.url);
                            } else {
                                intent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Starts the two-step info flow: the item is parked in pendingTrackInfoItem and
                // the progress dialog is shown, and onPrepareDialog for that dialog launches the
                // fetch.
                case CM_GROUPID_TRACKINFO:  // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = null;

                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DLGID_PROGRESS); // Getting track info
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Label naming the sound type in error toasts; any type other than the three RingtoneManager
     * types throws IllegalArgumentException.
     */
    private String getSetAsLabel(int ringtoneType) {
        String label = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return label;
    }

    /**
     * Checks in order: external storage mounted, a list, a valid index with an item, not a live
     * stream, and for a ringtone a phone radio. Each failure shows its own toast. Passing all of
     * them sends the item, the playlist folder and the type to SetRingtoneService.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        AudioItem item = null;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // ringtones need one.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("quran.tilawatequran.islamsobhimp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("quran.tilawatequran.islamsobhimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("quran.tilawatequran.islamsobhimp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText even when the view is missing, then looks the view up lazily;
     * onStop and playTrackAt clear trackTitleView, so the next call finds it again.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Lazy lookup as in setTrackTitle; the found view is also what the blinker and stopBlinking
     * act on.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Inflates the player bar, wires its buttons and restores dialog and refresh state. Then it
     * gets a list: if the manager is not already loading, an expandable list is loaded through the
     * manager and a plain list is built at once from resource arrays; if it is loading, only flags
     * are set and the result comes to PlaylistManagerReceiver. Binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542678_activity_title);
        // The player bar layout is inflated into the stub; a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ActivityHelper.getThemeIndex(this);
        }
        boolean startProgress = false;
        // Restores the state written by onSaveInstanceState. A non-null pending item means a fetch
        // was under way, and that later forces a playlist reload whatever the file's age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                startProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we need to autostart an audio track from the intent
        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack names a track to start once the service is bound and the list is
            // ready; -1 when absent.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit AutoPlayTrack index starts playback here; starting at track 0 is off.
        autoPlayFirst = false;
        // Skips starting a second load while the manager already reports one in progress.
        if (!Audio542678_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542678_track_types, R.array.Audio542678_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The usual max age is one day. A restore that needs track info
                // passes 0, which asks for a reload whatever the age.
                loadPlaylistService((showingTrackInfo || startProgress) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable list is built synchronously from the resource arrays with the
                // stored shuffle and repeat modes, using the class name as the playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio542678/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio542678_track_files,
                        R.array.Audio542678_track_titles, R.array.Audio542678_track_descriptions,
                        R.array.Audio542678_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542678_track_types, R.array.Audio542678_track_files);
                // Only a fresh start recomputes these; a restored instance keeps its saved values.
                refreshNeeded = playlistExpandable;
            }
            // If an expansion is in progress the spinner starts, or is queued until the menu
            // exists.
            if (Audio542678_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.load(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the colors from the toolbar theme before any palette
        // swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once; the system reuses it and calls onPrepareDialog on every
     * show. Closing the info dialog by OK or cancel clears showingTrackInfo, so it is not
     * restored. Cancelling the progress dialog with a task running cancels the task and removes
     * the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder = null;

        switch (id) {
            case DLGID_TRACKINFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DLGID_PROGRESS:

                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {

                            // Cancel any task currently running
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DLGID_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed when disabled. The
     * refresh item stays only when a refresh is possible, and its reference lets a spin requested
     * before the menu existed start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the same container as onCreate once the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.load(this, adLayout);
    }

    /**
     * Cancels a pending info fetch and drops the service reference, so later callbacks find no
     * task to finish and no service to command.
     */
    @Override
    public void onDestroy() {
        // Cancel any task currently running
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true, except the shuffle entries, which set the mode then return false
     * so the superclass also sees them, and repeat entries with no list. Unhandled ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        switch (itemId) {
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            // Prefers what the service plays: its now-playing title unless that is the no_track
            // text, plus the URL for a remote item. Without a service track the list's current
            // item is used, and with nothing at all the theme title.
            case R.id.share:
                String trackName;
                String sharedText = "";

                if (audioService != null && audioService.hasTrack()) {
                    trackName = audioService.getNowPlayingTitle();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        sharedText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, ActivityHelper.getThemeTitle(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved first, because refreshList scrolls back to the saved
            // row once the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            default:
                result = false;
                break;
        }
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Scroll position and playback state are written on every pause, so a recreated screen can
     * restore them.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every show. For the info dialog it copies the stored fields into the views, hiding
     * heading, divider and text of each section whose value is null or empty. For the progress
     * dialog it starts the fetch for pendingTrackInfoItem, choosing the task by item kind; with no
     * item it removes itself on the next handler turn.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView contentView;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DLGID_TRACKINFO:
                if (showingTrackInfo && trackInfoView != null) {
                    contentView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (contentView != null) {
                        // An empty title shows the track_has_no_title text rather than hiding the
                        // section.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            contentView.setText(getString(R.string.track_has_no_title));
                        } else {
                            contentView.setText(trackInfoTitle);
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View horizontalLine = trackInfoView.findViewById(R.id.artist_line);

                    contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.album_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.year_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.description_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after layout; scrolling before the
                                // text is measured would be clamped and lose the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DLGID_PROGRESS:
                // Captured in a final local so the callbacks below keep this item even if the
                // field changes.
                final AudioItem infoItem = pendingTrackInfoItem;

                if (infoItem != null) {
                    if (infoItem.streamType.isLive()) {
                        // A live stream is queried only when its URI is non-null and differs from
                        // lastHtml. Otherwise the dialog opens with TrackInfo.empty(), which shows
                        // just the item title and description.
                        if (hasNewHtml(infoItem.url)) {
                            pendingTrackInfoItem = infoItem;
                            String desiredUrl = infoItem.url;
                            PlaylistInfoTask.Listener callback = new PlaylistInfoTask.Listener() {
                                @Override
                                public void onInfoLoaded(TrackInfo trackInfo) {
                                    showTrackInfo(infoItem, trackInfo);
                                }
                            };
                            // Kept in trackInfoTask so the progress dialog's cancel and onDestroy
                            // can stop it.
                            PlaylistInfoTask streamTask = new PlaylistInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{desiredUrl});
                        } else {
                            showTrackInfo(infoItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = infoItem;
                        // Asset and remote items report tag values; a non-empty tag title replaces
                        // the list title, and the stream status section is emptied.
                        MetadataListener callback = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(final String title, final String album, final String artist,
                                    final String year) {
                                // Task state is cleared at once on the callback's thread; the
                                // dialog work is posted to the handler.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DLGID_PROGRESS);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : infoItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = infoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DLGID_TRACKINFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (infoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = infoItem.url;
                                String folder = playlist.folder;

                                // Asset paths are relative to the playlist folder. For example,
                                // folder "audio" and url "a.mp3" open "audio/a.mp3". With a null
                                // or empty folder, the url is used as given.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd works only on uncompressed assets; a compressed or
                                // missing file throws an IOException, which leads to the empty
                                // info dialog below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The failure path still shows the info dialog, posted to the
                                // handler, with only the item's title and description.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(infoItem, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any item that is neither live nor an asset is read by URI in
                            // RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{infoItem.url});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DLGID_PROGRESS);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when none was saved; refreshList
     * calls it after each adapter change.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the list's playback
     * state name and current index, in this activity's private preferences. commit writes
     * synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            SharedPreferences prefs = null;

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, then restores the scroll. With
     * a bound service it handles autoplay: the track plays only when the service is stopped, or
     * paused on a different list, since && binds tighter than ||. autoPlayIndex is cleared whether
     * or not it played.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, null, R.layout.audio_list_row_audio542678));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With no requested index and no autoPlayFirst there is nothing to start.
                if (!autoPlayFirst) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
     * opens; a missing submenu or entry is skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ShuffleMode shuffleMode = getShuffleMode();
        int currentShuffleItemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        RepeatMode repeatMode = getRepeatMode();
        int currentRepeatItemId = R.id.repeat_mode_off;

        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem checkableItem;

                checkableItem = subMenu.findItem(currentShuffleItemId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem checkableItem;

                switch (repeatMode) {
                    case OFF:
                        currentRepeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentRepeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentRepeatItemId = R.id.repeat_mode_all;
                        break;
                }
                checkableItem = subMenu.findItem(currentRepeatItemId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to the storage request from checkStoragePermissionAndSet, whose code is the sound
     * type. A grant sets that sound for the stored item; a denial or empty result does nothing.
     * The pending pair is cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:  // Permission for writing ringtones
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:  // Permission for writing notification sounds
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:  // Permission for writing alarm sounds
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Coming back from the stopped state with an expandable list, it refreshes ads and reads the
     * manager status: EXPANDED expands again, SAVED reloads the saved file with a one-day limit,
     * and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        PlaylistStatus playlistStatus;

        if (playlistExpandable) {
            AdLoader.refresh();
            playlistStatus = Audio542678_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Asks the manager service to expand the resource arrays into a full list. The manager gets a
     * playlist built without tracks, carrying name, type, modes and id, through
     * setCurrentPlaylist, and the array ids and file name through the intent. The spinner runs
     * until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.Audio542678.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio542678_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = null;

        builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio542678/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio542678_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542678_track_files);
        intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542678_track_titles);
        intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542678_track_descriptions);
        intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542678_track_types);
        intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILENAME", "Audio542678_playlist.json");
        intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Set when the system retains state for a configuration change; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is read from the live view
     * only while the info dialog shows; otherwise the key is left out and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds the service once and registers the three local receivers,
     * each guarded by null so a repeated onStart does not register twice. updatePlayerUi runs now
     * and again in onServiceConnected once binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter;

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("quran.tilawatequran.islamsobhimp3.broadcast.STATE_CHANGED");
            filter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.POSITION_CHANGED");
            filter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.TRACK_CHANGED");
            filter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("quran.tilawatequran.islamsobhimp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quran.tilawatequran.islamsobhimp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("quran.tilawatequran.islamsobhimp3.Audio542678.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quran.tilawatequran.islamsobhimp3.Audio542678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quran.tilawatequran.islamsobhimp3.Audio542678.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quran.tilawatequran.islamsobhimp3.Audio542678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quran.tilawatequran.islamsobhimp3.Audio542678.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Mirrors onStart. An expandable list is saved unless a save is already running, then the
     * cache task is cancelled, the service unbound and the receivers unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio542678_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in flight, which is why serviceBinding counts
            // too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar stops the progress updater at its next tick, and both cleared views are
        // looked up again on the next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none; otherwise it colors the player bar background. The title color
     * then drives applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        if (swatch != -1) {
            toolbarColor = swatch;

            // Apply color to top layout's background
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * A titleColor of -1 sets the accent to the contrast color of the toolbar theme's color; with
     * no toolbar theme the accent keeps its old value. dimColor is derived from the toolbar color
     * and the accent, or equals the accent without a theme. Transport icons, title and times get
     * the accent; shuffle and repeat get the dim color.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int theme = ThemeResolver.getResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                titleColor = ThemeResolver.getContrastColor(ThemeResolver.getToolbarColor(this, theme));
                accentColor = titleColor;
            }
        } else {
            accentColor = titleColor;
        }
        dimColor = accentColor;
        int theme = ThemeResolver.getResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            dimColor = ThemeResolver.getDimmedColor(ThemeResolver.getToolbarColor(this, theme), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh item's action view as the spinner. Without a menu item yet,
     * refreshSpinning records the request so onCreateOptionsMenu starts it later; with one,
     * refreshSpinning goes false.
     */
    private void startRefreshAnimation() {
        refreshSpinning = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the spinner if the item exists and always drops any queued spin request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Returns the stored mode, OFF when the key is absent, or null only when no preferences are
     * available. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

            return RepeatMode.valueOf(mode);
        }
        return null;
    }

    /**
     * Same as loadRepeatPref for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

            return ShuffleMode.valueOf(mode);
        }
        return null;
    }

    /**
     * Null or empty messages are ignored; the single toast is updated in place, so quick repeated
     * taps show only the latest text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE colors the icon with the accent; SEQUENTIAL and any other mode show the shuffle icon
     * in the dim color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's list and the service's list, updates the indicator, stores
     * PLAYLIST_MODE and shows the message if given. Turning shuffle on reshuffles the activity's
     * list; the service's list is shuffled on its own only when it does not share order with the
     * activity's list. Turning it off only changes the mode field.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {

        // Update current playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        // Update the shuffle mode of the AudioService's playlist
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.sharesOrderWith(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Update Preferences, so the option is saved
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {

            // Show toast with message
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the accent, and
     * ALL_TRACKS the plain icon in the accent.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeResolver.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tells the service first, then the activity's list, the indicator and the REPEAT_MODE
     * preference; commit writes synchronously so getRepeatMode sees the new value at once.
     */
    private void setRepeatMode(RepeatMode mode, String message) {

        // Tell AudioService to update repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Update Preferences, so the option is saved
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {

            // Show toast with message
            showToast(message);
        }
    }

    /**
     * Redraws both indicators from the resolved modes; called after binding and after a new list
     * arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the freshly loaded playlist to the AudioService, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list isSameList with the activity's list, only the playback state is
        // copied before handing over. A different list that does not match the new one stays in
        // the service and the method returns. A matching one has its current track carried into
        // the new list first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                if (!servicePlaylist.isSameList(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 3 playing item X. If item 3 of the new list
                    // is not X but X sits at index 5, newIndex becomes 5 and the new list's
                    // current index is set to 5.
                    int newIndex = servicePlaylist.getCurrentIndex();

                    // The service's own current index is reused only if the new list holds the
                    // item the service is playing at that index. Otherwise the item is searched
                    // for in the new list, first as an item and then by URI. The result is -1 when
                    // nothing is found, and in that case the new list's current index is left
                    // unchanged.
                    if (newIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes on the service's playback state, so its state matches what
                // the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, which then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * True only with a bound service and a local list that matches the service's list; controls
     * and broadcast handling check it before acting on the service.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, then explains in a dialog. OK opens the system settings screen
     * for this package with request code 50, and onActivityResult resumes from there; Cancel,
     * another button or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        final int REQUEST_CODE_WRITE_SETTINGS = 50;

        pendingPermissionType = type;
        pendingPermissionItem = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:quran.tilawatequran.islamsobhimp3"));
                                Audio542678.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
     * having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the cache file name to a path through the cache service and checks that the file
     * exists; false without a cache service or with a null or empty name.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * The two buttons swap: pause shows only while playing on this list, play otherwise, so a true
     * argument for another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the local selection first, so the list highlights the track even without a service.
     * Playback needs an adapter item at that index and a bound service: the list is handed over
     * and a play intent with the index is started.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setUiAttached(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view makes updatePlayerUi rewrite the title for the new track; if the
            // binding was lost, binding again leads to onServiceConnected, which refreshes the UI.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Without a bound service, or when it plays another list, the bar resets to no_track and 0:00,
     * blinking stops and the list redraws. Otherwise it sets the seek range to the duration, fills
     * title, position and total time, starts the once-a-second updates if playing, and installs
     * the seek listener.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view was cleared or still shows no_track, so
                // a title set by a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingTitle());
                }
                int pos = audioService.getPosition();
                String stringPos;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    stringPos = TimeFormatter.formatTime(pos);
                } else {
                    seekBar.setProgress(0);
                    stringPos = "0:00";
                }
                setCurrentTimeText(stringPos);
                int dur = audioService.getDuration();
                stringPos = "0:00";
                if (dur != -1) {
                    stringPos = TimeFormatter.formatTime(dur);
                }
                setTotalTimeText(stringPos);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // Only user drags seek, and only on the active list; setProgress calls from
                    // the updaters report fromUser false and so never feed back into the service.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the seek bar and current time back to zero, looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Passes the list through setCurrentPlaylist and only the file name through the intent;
     * PLAYLIST_SAVED then reaches PlaylistManagerReceiver, which takes no action on it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.Audio542678.PlaylistManager.action.SAVE", null,
                this, Audio542678_PlaylistManager.class);

        intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILENAME", "Audio542678_playlist.json");
        Audio542678_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time visible, since a blink may have left it hidden; nothing
     * happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.islamsobhimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("quran.tilawatequran.islamsobhimp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Results of the playlist manager. LOADED and EXPANDED both replace the activity's list with
     * the manager's current playlist, reapply the stored modes, sync it into the service and
     * redraw; LOADED also saves it and refreshes the player bar. NOT_LOADED falls back to
     * expanding from resources, and ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;

            if ("quran.tilawatequran.islamsobhimp3.Audio542678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentPlaylist;
                RepeatMode repeatMode = null;
                ShuffleMode shuffleMode = null;
                boolean updatePlayer;

                // Computed before the list is replaced: true when the service has no list or still
                // plays the old activity list, so it should follow the new one.
                updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio542678_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("quran.tilawatequran.islamsobhimp3.Audio542678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("quran.tilawatequran.islamsobhimp3.Audio542678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist currentPlaylist;
                RepeatMode repeatMode = null;
                ShuffleMode shuffleMode = null;
                boolean updatePlayer;

                updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio542678_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs even when the manager had no list, so this broadcast always stops the
                // spinner.
                stopRefreshAnimation();
            } else if ("quran.tilawatequran.islamsobhimp3.Audio542678.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("quran.tilawatequran.islamsobhimp3.Audio542678.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException otherwise.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every service broadcast unless the service plays this activity's list, so playback
     * of another list never drives this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }
            // The state extra must name a PlaybackState constant; valueOf throws on an unknown or
            // missing value.
            if ("quran.tilawatequran.islamsobhimp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.STATE");

                intent.getIntExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new title and the pause button with the time at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reruns the full refresh, which also restarts the once-a-second
                    // progress updates.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so row status follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quran.tilawatequran.islamsobhimp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("quran.tilawatequran.islamsobhimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                }
            } else if ("quran.tilawatequran.islamsobhimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // While stopped, a non-empty text is blanked unless the title already shows
                    // no_track, matching the Stopped handling above.
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("quran.tilawatequran.islamsobhimp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quran.tilawatequran.islamsobhimp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it unchanged.
                String error = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Checks the cached files of the playlist and updates their cache status
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground reads the activity's fields from
         * the worker thread.
         */
        Audio542678 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a bound service each item's cache record is checked against storage and against
            // what the service is doing; without one only the storage checks run. Each loop step
            // checks isCancelled.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageReady = StorageChecker.isStorageReady();
                boolean networkReady = StorageChecker.isNetworkReady();

                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // currentItem comes from the service only when the lists match; otherwise
                    // AudioItem.empty() is what each item is compared with.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A record flagged downloaded loses the flag when storage is not
                                // ready or the file is gone. Example: flag true and file deleted
                                // gives setFileFlag(uri, false) and changed true.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFileFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued downloads restart when the network is ready, for
                                // cacheable non-live items only.
                                if (networkReady && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.streamType.isLive()) {
                                        activity.cacheService.downloadFile(item.url, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistMatches || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged.
                            if (playlistMatches && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // No audio service found, only check the cached files
                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFileFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, so it can touch the adapter; a cancelled task or one with no
         * changes leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
