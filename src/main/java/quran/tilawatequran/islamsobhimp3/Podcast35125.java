/*
 * Lists podcast tracks in a RecyclerView and drives their playback and downloads by binding to
 * AudioService and AudioCacheService. The two connection callbacks hand the current Playlist to
 * the player and start a CacheSyncTask that reconciles cache entries with files on disk. The
 * playlist is either built directly from array resources or, when expandable, loaded and expanded
 * by Podcast35125_PlaylistManager, whose broadcasts replace the list, resync the player and
 * rebuild the adapter. onStart binds both services and registers four local broadcast receivers,
 * and onStop saves, unbinds and unregisters, so bindings and receivers live only between those
 * calls. Ringtone actions pass through a write-settings step and then a storage-permission step,
 * carried across callbacks by pendingRequestCode and pendingItemId.
 */
package quran.tilawatequran.islamsobhimp3;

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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, context-menu and adapter listener interfaces so that the AudioListAdapter
 * built in setupAdapter can call back into this activity. The same instance is passed three times
 * to the adapter constructor.
 */
public class Podcast35125 extends AndromoActivity implements
			View.OnClickListener,
			ListItemEvents.ItemClickListener,
			ListItemEvents.ContextMenuListener,
			AudioListAdapter.AdapterDataListener,
			AudioListAdapter.AdapterEventListener
{
	/**
	 * Starts at -1, which onCreate reads as not yet known and replaces with
	 * ActivityHelper.getThemeIndex; the share paths use it to look up a fallback title.
	 */
	private int themeIndex = -1;
	/**
	 * Set only by onToolbarSwatchReady, and only when the swatch it receives is not -1, so a -1
	 * swatch keeps the previous color.
	 */
	private int toolbarColor;

	///////////////////////////////////////////////////////////////////////////
	// Access to parent activity
	//
	private static ParentReachChecker parentChecker = new ParentReachChecker ();

	///////////////////////////////////////////////////////////////////////////
	// Pending operations
	//
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, records which ringtone action and which playlist index are
	 * waiting for a permission answer. -1 in both means nothing is pending, and every path that
	 * ends a request, whether granted, denied or cancelled, resets both.
	 */
	private int pendingItemId = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode, so the STREAM initializer
	 * only holds until the first start.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;
	/**
	 * One Toast kept for setRepeatMode, so rapid repeat-mode changes replace the visible text
	 * instead of queueing a new toast per tap.
	 */
	private Toast toast = null;
	private int seekPositionA = 0xdfffffff;
	private int seekPositionB = 0xdfffffff;
	/**
	 * onStart binds the cache service only when both of these flags are false, and onStop unbinds
	 * when either is true and then clears both.
	 */
	private boolean audioCacheBindRequested;
	private boolean audioCacheBound;

	/**
	 * Gates the Download and Download-and-play entries of the item context menu; static, so the
	 * value is shared by every instance of this activity.
	 */
	private static boolean downloadEnabled;
	/**
	 * These three flags gate the set-as-ringtone, set-as-notification and set-as-alarm actions in
	 * onContextItemSelected; while false, the matching menu group does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the Share entry of the item context menu and its action; shareMenuEnabled
	 * decides whether the toolbar share item is kept or removed in onCreateOptionsMenu.
	 */
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;

	///////////////////////////////////////////////////////////////////////////
	// ListView, LayoutManager
	//
	protected RecyclerView recyclerView;
	/**
	 * Also read by saveListPosition and restoreScrollPosition to store and restore the first fully
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;

	///////////////////////////////////////////////////////////////////////////
	// Views
	//
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's ScrollView; onSaveInstanceState records it and
	 * onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are filled by showTrackInfo and rendered by onPrepareDialog; a null or
	 * empty value hides that field's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Looked up lazily by setTrackTitle and reset to null in playTrack and onStop, so the next use
	 * finds the view again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Looked up lazily by progressUpdater and the position broadcast handler, since it may not
	 * exist when this activity is created.
	 */
	private TextView currentTimeView;
	/**
	 * Toolbar refresh entry, null while the menu has not been built or when onCreateOptionsMenu
	 * removed it because refreshNeeded was false.
	 */
	private MenuItem refreshItem;
	/**
	 * Set by startRefreshAnimation when it is asked to spin before refreshItem exists;
	 * onCreateOptionsMenu then starts the spin once the item is present.
	 */
	private boolean refreshSpinning;
	/**
	 * True for expandable playlists; keeps the refresh item in the menu and survives recreation
	 * through saved state.
	 */
	private boolean refreshNeeded;

	///////////////////////////////////////////////////////////////////////////
	// Dynamic state
	//
	private boolean startPlayback;
	/**
	 * True while the track info dialog is open; restored on recreation, and while true onCreate
	 * requests a playlist load with max age 0 instead of a day.
	 */
	boolean showingTrackInfo;
	/**
	 * The running track info task; cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo when a result arrives.
	 */
	InfoLoadTask infoTask;
	/**
	 * Item whose info is being fetched; it is saved as a Parcelable, and a non-null value after
	 * recreation means a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * URL of the last live stream whose info lookup returned TrackInfo.empty(); hasNewHtml
	 * compares against it so the same stream is not fetched again. Saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track-type and track-file arrays describe a list the playlist manager must
	 * expand; decides between manager-driven loading and direct resource building.
	 */
	private boolean playlistExpandable;
	/**
	 * Flipped by the blink runnable on each run; starting false means the first run hides the time
	 * label.
	 */
	private boolean blinkState = false;
	/**
	 * Last text given to setTrackTitle; saved and reapplied in onCreate so a status or error
	 * message survives recreation.
	 */
	private String statusText;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Consumed once,
	 * either by the service connection or by setupAdapter, whichever sees both playlist and
	 * service first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Rotation of the default display, read once at the end of onCreate.
	 */
	private int displayRotation = -1;

	///////////////////////////////////////////////////////////////////////////
	// Playlist
	//
	private Playlist playlist;

	///////////////////////////////////////////////////////////////////////////
	// Audio Service
	//
	private AudioService audioService;
	/**
	 * audioServiceBound becomes true in onServiceConnected; audioServiceBindRequested is set
	 * before bindService so onStart and playTrack do not bind twice, and onStop unbinds when
	 * either is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * Created and registered in onStart, unregistered and reset to null in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Connects the activity to the player: it installs or adopts the playlist, starts a cache sync
	 * and performs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder; its serviceReference yields the AudioService
			// instance, which may be null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			// Both the playlist and the service are needed; if the playlist is still loading,
			// setupAdapter performs the same hand-over later.
			if (playlist != null && audioService != null) {
				Playlist curPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this activity's playlist and is
				// marked as attached to a UI.
				if (curPlaylist == null || curPlaylist.size() == 0) {
					audioService.setPlaylist (playlist);
					audioService.playerType = 2;
					audioService.setUiAttached (true);
				} else if (playlist.matches (curPlaylist)) {
					playlist = curPlaylist;
					audioService.playerType = 2;
					audioService.setUiAttached (true);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist (curPlaylist);
					}
				}
				// Runs a sync now that audioService is known, since CacheSyncTask reads the
				// playing item from it to set PLAYING, STREAMING or PAUSED.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) cacheSyncTask.execute();
				// autoPlayTrack takes precedence over startPlayback, and both are cleared so
				// playback starts once per connection. Example: launched with AutoPlayTrack 3,
				// playTrack(3) runs and autoPlayTrack goes back to -1.
				if (autoPlayTrack >= 0) {
					playTrack (autoPlayTrack);
					autoPlayTrack = -1;
					startPlayback = false;
				} else if (startPlayback) {
					playTrack (0);
					startPlayback = false;
				}
			}
			// Rebuilds the options menu so goto_current_track visibility reflects the newly
			// connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected (ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
			audioServiceBound = false;
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// Audio Cache Service
	//
	private AudioCacheService audioCacheService;
	private CacheController audioCacheSource;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Connects the cache service: it opens this list's cache data file, gives the controller to
	 * the adapter and starts a sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected (ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			// The current file name is set before opening the activity's own cache file; onStart
			// repeats this pair when the service is already bound, and a LOADED broadcast naming
			// either file triggers a resync.
			audioCacheService.setCurrentFileName ("audio_cache.dat");
			audioCacheService.openFile ("Podcast35125_cache.dat");
			// If the player is already playing a list matching this one, the UI is marked attached
			// again.
			if (audioService != null && playlist != null) {
				Playlist curPlaylist = audioService.getPlaylist();
				if (playlist.matches (curPlaylist)) {
					audioService.setUiAttached (true);
				}
			}
			// The adapter is missing while the playlist is still loading; setupAdapter then passes
			// audioCacheService when it creates the adapter.
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController (audioCacheService);
			}
			// A sync started here can overlap one started by the audio connection; the field only
			// keeps the latest task for cancellation in onStop.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected (ComponentName className)
		{
			audioCacheBound = false;
			// The adapter loses its cache controller so rows stop reading cache status from a
			// disconnected service.
			audioCacheSource = null;
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController (null);
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// Playlist receivers
	//
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Both receivers are created in onStart and unregistered in onStop, like the two service
	 * receivers.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	///////////////////////////////////////////////////////////////////////////
	// Local Broadcast Manager
	//
	private LocalBroadcastManager localBroadcastManager;

	///////////////////////////////////////////////////////////////////////////
	// Time display blinker
	//
	private final Handler handler = new Handler ();
	/**
	 * The wrapped runnable toggles currentTimeView between visible and invisible on each run,
	 * using blinkState to remember the last setting; it does nothing until the time label exists.
	 */
	private BlinkRunnable blinkHandler = new BlinkRunnable (
		new Runnable () {
			@Override
			public void run () {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkState ? View.VISIBLE :
							View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		}
	);

	/**
	 * Copies the player position into the seek bar and time label. A position of -1 means none,
	 * and the label then reads 0:00. The runnable reposts itself every 1000 ms while the service
	 * reports playing and stops rescheduling once it does not.
	 */
	private Runnable progressUpdater = new Runnable () {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress (position);
				// The label is looked up here on demand because this runnable can run before any
				// other code has found it.
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById (R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText (TimeFormatter.formatTime (position));
				}
			} else {
				seekBar.setProgress (position);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById (R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText ("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed (progressUpdater, 1000);
			}
		}
	};

	/**
	 * Wraps createPlayIntent in a service PendingIntent; the caller supplies a distinct
	 * requestCode so separate pending intents for different tracks are not merged by the system.
	 */
	static PendingIntent createPlayPendingIntent (Context context, Playlist playlist,
				int trackIndex, String title, int requestCode)
	{
		return PendingIntent.getService (context, requestCode,
				createPlayIntent (context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when a playlist is given, the playlist manager prefix and an optional title. It also nests a
	 * PendingIntent that runs the manager's load intent for Podcast35125_playlist.json.
	 */
	private static Intent createPlayIntent (Context context, Playlist playlist, int trackIndex,
				String title)
	{
		Intent intent = new Intent ("quran.tilawatequran.islamsobhimp3.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast35125_PlaylistManager.getPrefix());
		// The title extra is added only when it is non-empty, so an empty title leaves the extra
		// absent rather than blank.
		if (title != null && !title.isEmpty()) {
			intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.TITLE", title);
		}
		Intent loadIntent = Podcast35125_PlaylistManager.createLoadIntent (context,
				"Podcast35125_playlist.json");
		// NotificationIds.next() gives the nested PendingIntent its own request code, so it does
		// not replace another load intent.
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService (context, NotificationIds.next(),
				loadIntent, 0));
		return intent;
	}

	///////////////////////////////////////////////////////////////////////////
	// Share text
	//
	private String buildShareText (AudioItem item) {
		// Builds the "listening to" share text from title, album, artist and year followed by the
		// URL. Example: title "Ep1", album "B", artist "A", no year gives "Ep1 (B, A) " followed
		// by the URL.
		String title;
		// A missing item or an empty title falls back to the URL alone; a missing item or URL
		// yields the format string filled with "".
		if (item == null ||
				(title = item.title) == null || title.length() <= 0) {
			String shareText = item != null ? item.url : null;
			if (shareText == null || shareText.length() <= 0) {
				shareText = "";
			} else {
				shareText = item.url;
			}
			return getString (R.string.listening_to, shareText);
		}
		boolean hasAlbum = false;
		boolean hasArtist = false;
		boolean hasYear = false;
		String album = item.album;
		if (album != null && album.length() > 0) {
			hasAlbum = true;
		}
		String artist = item.artist;
		if (artist != null && artist.length() > 0) {
			hasArtist = true;
		}
		String year = item.year;
		if (year != null && year.length() > 0) {
			hasYear = true;
		}
		// The parenthesised part is added only when at least one of album, artist or year is
		// present; title "Ep1" with no metadata stays "Ep1".
		if (hasAlbum || hasArtist || hasYear) {
			title += " (";
			// With an album, artist and year each follow after ", ". Without one, the artist leads
			// and the year gets a comma only when an artist precedes it, so title "Ep1" with only
			// a year gives "Ep1 (date)".
			if (hasAlbum) {
				title += album;
				if (hasArtist) {
					title += ", " + artist;
				}
				if (hasYear) {
					// The year string is parsed by DateParser and printed as an abbreviated date
					// in the device locale.
					title += ", " + DateUtils.formatDateTime (this,
							DateParser.parse (year).getTime(),
							DateUtils.FORMAT_SHOW_DATE |
							DateUtils.FORMAT_ABBREV_ALL);
				}
			} else {
				if (hasArtist) {
					title += artist;
				}
				if (hasYear) {
					title += (hasArtist ? ", " : "") + DateUtils.formatDateTime (this,
							DateParser.parse (year).getTime(),
							DateUtils.FORMAT_SHOW_DATE |
							DateUtils.FORMAT_ABBREV_ALL);
				}
			}
			title += ")";
		}
		// The title is never empty here because the empty-title case returned earlier, so the
		// result is the title, a space, then the URL.
		String name = "";
		if (title.length() > 0) {
			name = title;
			name += " ";
		}
		name += item.url;
		return getString (R.string.listening_to, name);		
	}

	///////////////////////////////////////////////////////////////////////////
	// Context menu actions
	//
	@Override
	public final void onCreateItemContextMenu (ContextMenu menu, final int itemId) 
	{
		// A missing playlist or an out-of-range index adds no entries, not even Share.
		if (playlist == null || !playlist.isValidIndex (itemId)) {
			return;
		}
		AudioItem audioItem = playlist.getItem (itemId);
		if (audioItem != null) {
			// The header uses the track title when the item exists and a generic resource title
			// otherwise.
			menu.setHeaderTitle (audioItem.title);
		} else {
			menu.setHeaderTitle (R.string.audio_context_menu_title);
		}
		// Without a bound cache service, no play, download or delete entries are added; only Share
		// can appear.
		if (audioCacheService != null) {
			// Remote items with no cached file take the download and stream branch; local files
			// and already cached items take the else branch below.
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
					!audioCacheService.hasFile (audioItem.url)) {
				if (downloadEnabled) {
					boolean showDownload = false;
					CacheItem.CacheStatus downloadStatus =
							audioCacheService.getStatus (audioItem.url);
					// Download entries are hidden when the item is queued, downloading, already
					// downloaded or playing; any other status, including none, offers them.
					if (downloadStatus == CacheItem.CacheStatus.QUEUED ||
							downloadStatus == CacheItem.CacheStatus.
							DOWNLOADING ||
							downloadStatus == CacheItem.CacheStatus.DOWNLOADED ||
							downloadStatus == CacheItem.CacheStatus.PLAYING) {
						showDownload = false;
					} else {
						showDownload = true;
					}
					if (showDownload) {
						// Download-and-play is additionally hidden while the item is being
						// streamed, but plain Download still appears then.
						if (audioCacheService.getStatus (audioItem.url) !=
								CacheItem.CacheStatus.STREAMING) {
							menu.add (MENU_GROUP_DOWNLOAD_AND_PLAY, itemId, 0,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add (MENU_GROUP_DOWNLOAD, itemId, 0,
								R.string.audio_context_menu_download);
					}
				}
				boolean showCancelDownload = false;
				CacheItem.CacheStatus cancelDownloadStatus =
						audioCacheService.getStatus (audioItem.url);
				// Cancel download appears only for DOWNLOADING; a QUEUED item has no cancel entry
				// here.
				if (cancelDownloadStatus == CacheItem.CacheStatus.DOWNLOADING) {
					showCancelDownload = true;
				} else {
					showCancelDownload = false;
				}
				if (showCancelDownload) {
					menu.add (MENU_GROUP_CANCEL_DOWNLOAD, itemId, 0,
							R.string.audio_context_menu_cancel_download);
				}
				boolean showStream = false;
				CacheItem.CacheStatus playStatus =
						audioCacheService.getStatus (audioItem.url);
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				if (playStatus == CacheItem.CacheStatus.STREAMING ||
						playStatus == CacheItem.CacheStatus.DOWNLOADING ||
						playStatus == CacheItem.CacheStatus.DOWNLOADED ||
						playStatus == CacheItem.CacheStatus.PLAYING) {
					showStream = false;
				} else {
					showStream = true;
				}
				if (showStream) {
					menu.add (MENU_GROUP_STREAM, itemId, 0,
							R.string.audio_context_menu_stream);
				}
				// An entry counts as the current track only when the service plays a list that
				// matches this one and the list's current index is this row.
				boolean isThisPlaylist = (audioService != null &&
						playlist.matches (audioService.getPlaylist()));
				boolean isCurrentPlaylistTrack = isThisPlaylist && playlist.isCurrentIndex (itemId);
				// For the current track, Pause needs an actively playing service, and Stop needs
				// playing or paused.
				if (isCurrentPlaylistTrack && audioService.isPlaying()) {
					menu.add (MENU_GROUP_CONTEXT_PAUSE, itemId, 0,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaylistTrack) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						menu.add (MENU_GROUP_CONTEXT_STOP, itemId, 0,
								R.string.audio_context_menu_stop);
						// Rewind appears when the player position is past 0; for a stopped current
						// track, a saved cache progress above 0 decides instead.
						if (audioService != null &&
								audioService.getPosition() > 0) {
							menu.add (MENU_GROUP_CONTEXT_REWIND, itemId, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int progress =
								 audioCacheService.getProgress (audioItem.url);
						if (progress > 0) {
							menu.add (MENU_GROUP_CONTEXT_REWIND, itemId, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// For tracks other than the current one, Rewind depends only on the progress
					// the cache service saved for the URL.
					int progress = 0;
					progress = audioCacheService.getProgress (audioItem.url);
					if (progress > 0) {
						menu.add (MENU_GROUP_CONTEXT_REWIND, itemId, 0,
								R.string.audio_context_menu_rewind);
					}
				}
			} else {
				boolean isThisPlaylist = (audioService != null &&
						playlist.matches (audioService.getPlaylist()));
				boolean isCurrentPlaylistTrack = isThisPlaylist && playlist.isCurrentIndex (itemId);
				// For local and downloaded items, play state comes from the playlist's own
				// playbackState, which syncServicePlaylist copies from the service.
				AudioService.PlaybackState playState = playlist.playbackState;
				// Play is offered for every track except the current one while it is Playing, so a
				// paused current track shows both Play and Stop.
				if (isCurrentPlaylistTrack) {
					if (playState != AudioService.PlaybackState.Playing) {
						menu.add (MENU_GROUP_CONTEXT_PLAY, itemId, 0,
								R.string.audio_context_menu_play);
					}
				} else {
					menu.add (MENU_GROUP_CONTEXT_PLAY, itemId, 0,
							R.string.audio_context_menu_play);
				}
				if (isCurrentPlaylistTrack) {
					// Pause covers Preparing as well as Playing; Stop appears in any state other
					// than Stopped.
					if (playState == AudioService.PlaybackState.Playing ||
							playState == AudioService.PlaybackState.Preparing) {
						menu.add (MENU_GROUP_CONTEXT_PAUSE, itemId, 0,
								R.string.audio_context_menu_pause);
					}
					if (playState != AudioService.PlaybackState.Stopped) {
						menu.add (MENU_GROUP_CONTEXT_STOP, itemId, 0,
								R.string.audio_context_menu_stop);
					}
					// Rewind for the current local track depends on the live player position, not
					// on the cached progress.
					if (audioService != null &&
							audioService.getPosition() > 0) {
						menu.add (MENU_GROUP_CONTEXT_REWIND, itemId, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					int progress = 0;
					progress = audioCacheService.getProgress (audioItem.url);
					if (progress > 0) {
						menu.add (MENU_GROUP_CONTEXT_REWIND, itemId, 0,
								R.string.audio_context_menu_rewind);
					}
				}
				// Delete is offered only when the cache service holds a downloaded file for the
				// URL.
				boolean canDelete = false;
				if (audioItem != null &&
						audioCacheService.hasFile (audioItem.url)) {
					canDelete = true;
				} else {
					canDelete = false;
				}
				if (canDelete) {
					menu.add (MENU_GROUP_DELETE, itemId, 0,
							R.string.audio_context_menu_delete);
				}
			}
		}
		// Share is added whatever the branch above, including when no cache service is bound.
		if (shareEnabled) {
			menu.add (MENU_GROUP_SHARE, itemId, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString (R.string.Podcast35125_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast"; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource; they are used by the base
		// activity.
		return getResources().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent activity is checked through a shared static
		// ParentReachChecker with the "material" key.
		return parentChecker.isReachable (this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On API 23 and later, modifying system settings needs a separate user grant checked by
	 * Settings.System.canWrite; earlier releases grant it at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean writeOK;
		if (Build.VERSION.SDK_INT >= 23) {
			writeOK = Settings.System.canWrite (this);
		} else {
			writeOK = true;
		}
		return writeOK;
	}

	/**
	 * No TelephonyManager is treated as a phone; only PHONE_TYPE_NONE reports no telephony.
	 * setAsRingtone uses this to refuse ringtones on devices that cannot take calls.
	 */
	private boolean hasTelephony() {
		TelephonyManager tMgr =(TelephonyManager)
				getSystemService (Context.TELEPHONY_SERVICE);
		if (tMgr == null) {
			return true;
		}
		int phoneType = tMgr.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Stores the pending request, then either runs setAsRingtone at once when the storage
	 * permission is held, or asks for it. Asking goes through a rationale dialog when the system
	 * says one should be shown, and the answer arrives in onRequestPermissionsResult.
	 */
	private void ensureStoragePermission (int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission (this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale (this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog (getString (R.string.file_save_permission_request),
					new DialogInterface.OnClickListener () {
						@Override
						public void onClick (DialogInterface dialog, int which) {
							switch (which) {
								// pendingRequestCode is passed as the request code so
								// onRequestPermissionsResult can match it against the
								// MY_PERMISSIONS_REQUEST_* constants.
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions (
											Podcast35125.this,
											new String [] {
													android.Manifest.permission.WRITE_EXTERNAL_STORAGE
											},
											pendingRequestCode);
									break;
								}
								// Any button other than the positive one, including the negative
								// one handled below, drops the pending request.
								default: {
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemId = -1;
						}
					});
			} else {
				// Without a rationale the request goes straight to the system dialog, using the
				// code passed in rather than the stored field; both hold the same value here.
				ActivityCompat.requestPermissions (this,
						new String [] {
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode);
			}
		} else {
			// Permission is already held, so the action runs immediately; request codes other than
			// the three ringtone types do nothing.
			switch (requestCode) {
				case MY_PERMISSIONS_REQUEST_RINGTONE: {
					setAsRingtone (itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case MY_PERMISSIONS_REQUEST_NOTIFICATION: {
					setAsRingtone (itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case MY_PERMISSIONS_REQUEST_ALARM: {
					setAsRingtone (itemId, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			// The pending pair is cleared after the immediate action so a later unrelated callback
			// cannot repeat it.
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Always shows an explanation first. The positive button opens the system write-settings
	 * screen for this package, and the flow continues in onActivityResult with code
	 * MY_PERMISSIONS_REQUEST_WRITE_SETTINGS, using the stored pending pair.
	 */
	private void ensureWriteSettingsPermission (int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
			showPermissionDialog (getString (R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener () {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen show this app's own
								// toggle.
								intent.setData (Uri.parse ("package:quran.tilawatequran.islamsobhimp3"));
								startActivityForResult (intent, Podcast35125.MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
								// resume in onActivityResult
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_RINGTONE: {
				if ((grantResults.length > 0) &&
					(grantResults [0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone (pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_NOTIFICATION: {
				if ((grantResults.length > 0) &&
					(grantResults [0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone (pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_ALARM: {
				if ((grantResults.length > 0) &&
					(grantResults [0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone (pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult (requestCode, permissions,
					grantResults);
		}
		// The pending pair is cleared after every result, including codes handed to the
		// superclass.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	///////////////////////////////////////////////////////////////////////////

	private void showPermissionDialog (
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by its which argument;
		// dismissing without a button goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder (this)
			.setMessage (message)
			.setPositiveButton (android.R.string.ok, listener)
			.setNegativeButton (android.R.string.cancel, listener)
			.setOnCancelListener (cancelListener)
			.create()
			.show();
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS: {
				// Returning from the settings screen with the grant continues to the storage
				// permission step, and only when both pending values are still set; without the
				// grant the request is dropped.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 &&
							pendingItemId != -1) {
						ensureStoragePermission (pendingRequestCode, pendingItemId);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
				break;
			}
			default:
				break;
		}
		// The superclass still receives every result, including the one handled here.
		super.onActivityResult (requestCode, resultCode, intent);
	}

	/**
	 * Ringtone files need mounted external storage; setAsRingtone checks this before anything
	 * else.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ());
	}

	/**
	 * True whenever the service holds a playlist matching this one, whatever its playback state;
	 * used to route prev and next and to filter service broadcasts.
	 */
	private boolean isCurrentPlaylistPlaying ()
	{
		return (audioService != null && playlist != null
				&& playlist.matches (audioService.getPlaylist()));
	}

	///////////////////////////////////////////////////////////////////////////

	private final static int MENU_GROUP_SET_AS_RINGTONE = 1;
	/**
	 * Context menu entries carry their action in the group id and the playlist index in the item
	 * id, so onContextItemSelected switches on the group and acts on the item id.
	 */
	private final static int MENU_GROUP_SET_AS_NOTIFICATION = 2;
	private final static int MENU_GROUP_SET_AS_ALARM = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_GROUP_DOWNLOAD = 12;
	private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int MENU_GROUP_STREAM = 14;
	private final static int MENU_GROUP_CONTEXT_PLAY = 15;
	private final static int MENU_GROUP_CONTEXT_PAUSE = 16;
	private final static int MENU_GROUP_CONTEXT_STOP = 17;
	private final static int MENU_GROUP_CONTEXT_REWIND = 18;
	private final static int MENU_GROUP_DELETE = 19;

	/**
	 * Request codes for requestPermissions, matched in onRequestPermissionsResult; 50 is the
	 * activity-result code used when returning from the write-settings screen.
	 */
	private final static int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
	private final static int MY_PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private final static int MY_PERMISSIONS_REQUEST_ALARM = 3;
	private final static int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids for the managed dialogs: the progress dialog shows first while info loads and is
	 * replaced by the info dialog.
	 */
	private final static int DIALOG_ID_TRACK_INFO = 2;
	private final static int DIALOG_ID_TRACK_INFO_PROGRESS = 3;

	/**
	 * Keys in this activity's private preferences, written by saveListPosition; only the list
	 * position is read back, by restoreScrollPosition.
	 */
	private final static String AUDIO_LIST_POSITION_PREF_NAME = "listIndex";
	private final static String AUDIO_CURRENT_TRACK_PREF_NAME = "currentTrack";
	private final static String AUDIO_PLAYER_STATE_PREF_NAME = "playerState";
	///////////////////////////////////////////////////////////////////////////
	// Audio Service receivers
	//
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service's list matches this one, so events
			// from another playlist never touch these views.
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("quran.tilawatequran.islamsobhimp3.broadcast.STATE_CHANGED".equals (action)) {
				intent.getStringExtra ("quran.tilawatequran.islamsobhimp3.extra.STATE");
				intent.getIntExtra ("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 0);
				// A state change redraws every row so play, pause and stop indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("quran.tilawatequran.islamsobhimp3.broadcast.POSITION_CHANGED".equals (action)) {
				if (seekBar != null) {
					// The position extra defaults to 0, and the time label is looked up lazily in
					// the same way progressUpdater does it.
					int seekPos = intent.getIntExtra ("quran.tilawatequran.islamsobhimp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress (seekPos);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById (R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText (TimeFormatter.formatTime (seekPos));
					}
				}
			} else if ("quran.tilawatequran.islamsobhimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
			} else if ("quran.tilawatequran.islamsobhimp3.broadcast.TRACK_CHANGED".equals (action)) {
			} else if ("quran.tilawatequran.islamsobhimp3.broadcast.ERROR".equals (action)) {
				// A service error replaces the track title text and becomes the status text kept
				// across recreation.
				String error = intent.getStringExtra ("quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle (error);
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts: status changes and loads redraw the list, deletions of
	 * this list's files show a toast and errors are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.STATUS_CHANGE".equals (action)) {
				// Any cache status change redraws every row, since the row for the URL is not
				// looked up.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADED".equals (action) ||
						"quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action)) {
				// The URL is looked up in the playlist, but the resulting index is not used by
				// this handler.
				String url = intent.getStringExtra ("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (playlist != null) {
						playlist.indexOf (url);
					}
				}
			} else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DELETED".equals (action)) {
				String url = intent.getStringExtra ("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// The deletion toast appears only when the deleted URL belongs to this
					// playlist.
					if (playlist == null || playlist.indexOf (url) == -1) {
						// pass
					} else {
						Toast.makeText (Podcast35125.this,
								R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.LOADED".equals (action)) {
				String fileName = intent.getStringExtra ("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
				// A LOADED broadcast naming either cache file starts a new sync and redraws, so
				// rows reflect the entries that were just read.
				if (fileName != null &&
						(fileName.equals ("audio_cache.dat") ||
						fileName.equals ("Podcast35125_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) cacheSyncTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.CANCELLED".equals (action)) {
			} else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ERROR".equals (action)) {
				String error = intent.getStringExtra ("quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE");
				// Empty error messages are skipped so no blank toast appears.
				if (error != null && error.length() > 0) {
					Toast.makeText (Podcast35125.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("quran.tilawatequran.islamsobhimp3.SetRingtoneService.RINGTONE_SET".equals (action)) {
			} else if ("quran.tilawatequran.islamsobhimp3.SetRingtoneService.ERROR".equals (action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results: a loaded or expanded list replaces the current one, a
	 * failed load starts an expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// list or its list matches the old one, meaning the service should follow the new
				// list.
				boolean stillPlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches (playlist));
				// Repeat and shuffle modes are read before the swap and copied onto the new list,
				// so a reload keeps the user's repeat mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playOrder = getShuffleMode();
				Playlist newPlaylist = Podcast35125_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					// The sync runs first so the new list carries the service's current index and
					// playback state before the adapter draws it; only LOADED saves here, since
					// expansion saves through SAVE_AFTER_EXPANDING.
					syncServicePlaylist (playlist);
					setupAdapter();
					savePlaylist();
					if (stillPlaying) {
						audioService.setPlaylist (playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
				// A saved list that could not be loaded is rebuilt by a full expansion, which also
				// starts the refresh spinner.
				refreshPlaylist();
			} else if ("quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
				boolean stillPlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches (playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playOrder = getShuffleMode();
				Playlist newPlaylist = Podcast35125_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist (playlist);
					setupAdapter();
					if (stillPlaying) {
						audioService.setPlaylist (playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
			} else if ("quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.ERROR".equals (action)) {
				// The status name is parsed with valueOf, which throws for a name that is not a
				// PlaylistStatus constant.
				String statusStr =
					intent.getStringExtra ("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf (statusStr);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Button events
	//
	@Override
	public final void onItemClick (int itemId)
	{
		// Negative ids are ignored; otherwise the episode screen opens for the tapped index.
		if (itemId < 0) return;
		Intent intent = new Intent (this, Podcast35125_Episode.class);
		intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra ("TRACK_INDEX", itemId);
		// The episode activity reads the list through the manager's shared current playlist, so it
		// is set before launching.
		Podcast35125_PlaylistManager.setCurrentPlaylist (playlist);
		// The episode screen is started through AdLoader, which may show an interstitial first.
		AdLoader.runWithInterstitial (this, new ActivityStarter (this, intent));
	}

	@Override
	public void onClick (View view)
	{
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service and sends a play intent for the list's
			// current index, or index 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist (playlist);
				audioService.playerType = 2;
				Intent intent = new Intent (audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);
				startService (intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService (new Intent (audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService (new Intent (audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this list, prev and next go to the service; otherwise only
			// the local current index moves and the rows redraw, and without a playlist an error
			// toast appears.
			if (isCurrentPlaylistPlaying()) {
				startService (new Intent (audioService.getPrevAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText (this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService (new Intent (audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance (Playlist.AdvanceSource.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText (this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The play order is fixed; only the status text is looked up.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				getString (R.string.audio_shuffle_is_on);
			} else {
				getString (R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode (Playlist.RepeatMode.ONE_TRACK,
							getString (R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS,
							getString (R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode (Playlist.RepeatMode.OFF,
							getString (R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Checks, in order, storage mounted, playlist present, item valid, not a live stream and
	 * telephony for ringtones; each failure shows a toast and stops. Success hands the item, the
	 * playlist folder and the type to SetRingtoneService.
	 */
	private void setAsRingtone (final int itemId, final int ringtoneType)
	{
		if (!isExternalStorageMounted()) {
			String message = getString (R.string.unable_to_set_no_external_storage,
					ringtoneTypeName (ringtoneType));
			Toast.makeText (this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText (this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist.isValidIndex (itemId)) {
			audioItem = playlist.getItem (itemId);
		}
		if (audioItem == null) {
			Toast.makeText (this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.streamType.isLive()) {
			String message = getString (R.string.unable_to_set_live_stream,
					ringtoneTypeName (ringtoneType));
			Toast.makeText (this, message, Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs telephony; notification and alarm sounds are still set on
		// devices without a phone.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			String message = getString (R.string.unable_to_set_ringtone_on_wifi);
			Toast.makeText (this, message, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent (this, SetRingtoneService.class);
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService (intent);
	}

	/**
	 * Makes itemId current, then sends a play intent with the service's play action. Nothing is
	 * sent when the adapter or the item is missing, or while audioService is null.
	 */
	private void playTrack (int itemId) {
		if (playlist != null) {
			playlist.setCurrentIndex (itemId);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem (itemId);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist (playlist);
				audioService.playerType = 2;
				audioService.setUiAttached (true);
				Intent intent = new Intent (audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", itemId);
				if (audioCacheService != null) {
					// A saved progress of 0 or more is sent as SEEK_TO, so playback resumes where
					// the cache recorded; a negative value leaves the extra out.
					int progress = audioCacheService.getProgress (audioItem.url);
					if (progress >= 0) {
						intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.SEEK_TO", progress);
					}
				}
				startService (intent);
				trackTitleView = null;
				// Binds with the same play intent if the activity is not bound yet, setting the
				// request flag so onStart and onStop see the binding.
				if (!audioServiceBound) {
					audioServiceBindRequested = true;
					bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		int itemId = item.getItemId();
		// Entries with item id -1 belong to no playlist row and go straight to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected (item);
		}
		boolean result = true;
		AudioItem audioItem = null;
		int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					audioItem = playlist.getItem (itemId);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// Showing the progress dialog calls onPrepareDialog, which starts the info
						// task for trackInfoItem.
						showDialog (DIALOG_ID_TRACK_INFO_PROGRESS);
					}
				}
				break;
			}
			case MENU_GROUP_SET_AS_RINGTONE: {
				// The chain is write-settings first, then storage permission, then setAsRingtone;
				// each step passes the request code and item id on. The same pattern repeats for
				// notification and alarm below.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission (MY_PERMISSIONS_REQUEST_RINGTONE,
							itemId);
					} else {
						ensureWriteSettingsPermission (MY_PERMISSIONS_REQUEST_RINGTONE,
							itemId);
					}
				}
				break;
			}
			case MENU_GROUP_SET_AS_NOTIFICATION: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission (MY_PERMISSIONS_REQUEST_NOTIFICATION,
							itemId);
					} else {
						ensureWriteSettingsPermission (MY_PERMISSIONS_REQUEST_NOTIFICATION,
							itemId);
					}
				}
				break;
			}
			case MENU_GROUP_SET_AS_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission (MY_PERMISSIONS_REQUEST_ALARM,
							itemId);
					} else {
						ensureWriteSettingsPermission (MY_PERMISSIONS_REQUEST_ALARM,
							itemId);
					}
				}
				break;
			}
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem (itemId);
						if (audioItem != null) {
							String shareText = buildShareText (audioItem);
							// buildShareText never returns an empty string, since it always
							// applies the listening_to format, so the theme-title fallback applies
							// only if that format yields empty text.
							if (shareText.length() == 0) {
								shareText = getString (R.string.listening_to,
										ActivityHelper.getThemeTitle (this, themeIndex));
							}
							intent = new Intent (Intent.ACTION_SEND);
							intent.setType ("text/plain");
							intent.putExtra (Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText (this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText (this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity (intent);
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					audioItem = playlist.getItem (itemId);
					// Download-and-play applies only to remote, non-live items; each attempt takes
					// a fresh request code so its auto-play PendingIntent stays distinct.
					if (audioItem != null &&
							audioItem.isRemote() && !audioItem.streamType.isLive()) {
						int notificationRequestCode =
								NotificationIds.next();
						PendingIntent autoPlayIntent =
								createPlayPendingIntent (this, playlist,
								itemId, audioItem.title,
								notificationRequestCode);
						if (autoPlayIntent != null) {
							// The bound service takes the download directly; without a binding a
							// DOWNLOAD intent with the auto-play extras starts the service
							// instead.
							if (audioCacheService != null) {
								audioCacheService.downloadFile (audioItem.url, false,
										true, autoPlayIntent);
							} else {
								Intent intent = new Intent (
									"quran.tilawatequran.islamsobhimp3.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.FROM_URI",
									audioItem.url);
								intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", true);
								intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
								startService (intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText (this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					audioItem = playlist.getItem (itemId);
					if (audioItem != null &&
							audioItem.isRemote() && !audioItem.streamType.isLive()) {
						Intent intent;
						// Plain download follows the same bound-or-start pattern with AUTOPLAY
						// false and no PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.downloadFile (audioItem.url, false);
						} else {
							intent = new Intent ("quran.tilawatequran.islamsobhimp3.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.FROM_URI",
									audioItem.url);
							intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", false);
							startService (intent);
						}
					}
				}
				break;
			}
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				// Cancel needs a bound cache service; there is no start-intent fallback as there
				// is for download and delete.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem (itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload (audioItem.url);
					}
				}
				break;
			}
			case MENU_GROUP_STREAM: {
				playTrack (itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_GROUP_CONTEXT_PLAY: {
				playTrack (itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_GROUP_CONTEXT_PAUSE: {
				// Pause and Stop act only when the row is the current track of the playlist the
				// service is playing; other rows do nothing.
				boolean isThisPlaylist = (audioService != null &&
						playlist != null && playlist.matches (audioService.getPlaylist()));
				if (audioService != null && playlist != null &&
						isThisPlaylist && playlist.isCurrentIndex (itemId)) {
						audioService.playerType = 2;
						audioService.setUiAttached (true);
					Intent intent = new Intent (audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService (intent);
				}
				break;
			}
			case MENU_GROUP_CONTEXT_STOP: {
				boolean isThisPlaylist = (audioService != null &&
						playlist != null && playlist.matches (audioService.getPlaylist()));
				if (audioService != null && playlist != null &&
						isThisPlaylist && playlist.isCurrentIndex (itemId)) {
						audioService.playerType = 2;
						audioService.setUiAttached (true);
					Intent intent = new Intent (audioService.getStopAction(), null,
							this, audioService.getClass());
					startService (intent);
				}
				break;
			}
			case MENU_GROUP_CONTEXT_REWIND: {
				boolean rewound = false;
				// For the current track the player seeks to 0 and the saved progress is cleared;
				// for other tracks only the saved progress is reset. Rows redraw only when one of
				// these happened.
				if (audioService != null && playlist != null) {
					if (playlist.matches (audioService.getPlaylist()) &&
							playlist.isCurrentIndex (itemId)) {
						audioService.playerType = 2;
						audioService.setUiAttached (true);
						audioService.seekTo (0);
						if (audioCacheService != null) {
							audioCacheService.setProgress (
									playlist.getUrl (itemId), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress (
								playlist.getUrl (itemId), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_GROUP_DELETE: {
				if (playlist != null) {
					audioItem = playlist.getItem (itemId);
					if (audioItem != null) {
						// Deletion goes through the bound cache service, or through a DELETE
						// intent that starts it when unbound.
						if (audioCacheService != null) {
							audioCacheService.deleteFile (audioItem.url);
						} else {
							Intent intent = new Intent (
									"quran.tilawatequran.islamsobhimp3.AudioCache.action.DELETE", null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", audioItem.url);
							startService (intent);
						}
					}
				}
				break;
			}
			default: {
				result = super.onContextItemSelected (item);
				break;
			}
		}
		return result;
	}

	///////////////////////////////////////////////////////////////////////////
	// UI events
	//
	@Override
	public void onBackPressed ()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		// The broadcast manager is needed before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance (this);
		setToolbarTitle (R.string.Podcast35125_activity_title);
		recyclerView = (RecyclerView) findViewById (R.id.recycler);
		recyclerView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);
		// themeIndex starts at -1, so the index is read from ActivityHelper here.
		if (themeIndex == -1) {
			// The index is read here only when the field still holds -1.
			themeIndex = ActivityHelper.getThemeIndex (this);
		}
		boolean downloadingTrackInfo = false;
		if (savedInstanceState != null) {
			// Track info state is restored before the playlist decision below, because
			// showingTrackInfo and downloadingTrackInfo choose the max age of the load request.
			showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString ("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
			if (trackInfoItem != null) {
				// A saved trackInfoItem means an info fetch was interrupted by recreation.
				downloadingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString ("StatusText");
			if (statusText != null) {
				setTrackTitle (statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		}
		Intent intent = getIntent ();
		if (intent != null) {
			// The AutoPlayTrack extra, default -1, is consumed later by the service connection or
			// setupAdapter.
			autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
			intent.getBooleanExtra ("fromNotification", false);
		}
		startPlayback = false;
		// While the manager is not already loading, this decides between an expandable list,
		// loaded through the manager, and a fixed list built here from resources.
		if (!Podcast35125_PlaylistManager.isLoading (this)) {
			playlistExpandable =
				Playlist.isExpandable (this, R.array.Podcast35125_track_types,
					R.array.Podcast35125_track_files);
			if (playlistExpandable) {
				// An expandable list keeps the refresh item, and the list arrives later as a
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				refreshNeeded = true;
				// DAY_IN_MILLIS is 24 hours, the normal max age. While track info is being shown or
				// fetched, 0 is passed instead.
				requestPlaylistRefresh (showingTrackInfo ||
					downloadingTrackInfo ?
						0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A fixed list is built from the files, titles, descriptions and types arrays with
				// repeat off, then shown at once through setupAdapter.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);
				builder.name = "Podcast35125/podcast_playlist_2";
				Playlist.PlaylistBuilder trackBuilder = builder.withResources (this,
						R.array.Podcast35125_track_files,
						R.array.Podcast35125_track_titles,
						R.array.Podcast35125_track_descriptions,
						R.array.Podcast35125_track_types);
				trackBuilder.type = Playlist.PlaylistType.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.activityClassName = "quran.tilawatequran.islamsobhimp3.Podcast35125_Episode";
				playlist = trackBuilder.build();
				setupAdapter();
			}
		} else {
			// While the manager is loading, the list arrives by broadcast; the expandable flag is
			// computed only on a fresh start, since saved state already restored it otherwise.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable =
						Playlist.isExpandable (this, R.array.Podcast35125_track_types,
							R.array.Podcast35125_track_files);
			}
			// An expansion already running resumes the spinner, or defers it until the menu
			// exists.
			if (Podcast35125_PlaylistManager.isExpanding (this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
		AdLoader.load (this, adLayout);
		// Only the rotation is stored; a missing display leaves displayRotation at -1.
		Display display = ((WindowManager) getSystemService (
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog = null;
		switch (id) {
			// The progress dialog is indeterminate, and cancelling it stops the info task and
			// forgets the item.
			case DIALOG_ID_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog =
					new ProgressDialog (this);
				dialog = progressDialog;
				progressDialog.setMessage (getString (R.string.getting_track_info));
				progressDialog.setIndeterminate (true);
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (DialogInterface dialog) {
							// The cleanup runs only while a task exists; once showTrackInfo has
							// cleared infoTask, cancelling does nothing.
							if (infoTask != null) {
								infoTask.cancel (true);
								infoTask = null;
								trackInfoItem = null;
								removeDialog (DIALOG_ID_TRACK_INFO_PROGRESS);
							}
						}
					};
				progressDialog.setOnCancelListener (cancelListener);
				break;
			}
			case DIALOG_ID_TRACK_INFO: {
				// The info view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset; both the OK button and cancelling
				// end showingTrackInfo.
				trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder (this)
					.setTitle (R.string.track_info_dialog_title)
					.setView (trackInfoView)
					.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick (DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener (new DialogInterface.OnCancelListener () {
							@Override
							public void onCancel (DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
					.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog (id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.podcast_list_options_menu, menu);
		// With shareMenuEnabled the share item is forced into the toolbar with its icon; otherwise
		// it is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem (R.id.share);
			if (item != null) {
				item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem (R.id.share);
		}
		// The refresh item is kept only for expandable lists; a spin requested earlier starts now
		// that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem (R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem (R.id.refresh);
		}
		return super.onCreateOptionsMenu (inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
		AdLoader.load (this, adLayout);
	}

	@Override
	public void onDestroy ()
	{
		// A running info task is cancelled and the service reference dropped before the superclass
		// tears the activity down.
		if (infoTask != null) {
			infoTask.cancel (true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
			super.onDestroy ();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean result = true;
		int itemId = item.getItemId ();
		Intent intent;
		String shareText;
		Intent shareIntent;
		switch (itemId) {
			case R.id.preferences: {
				intent = new Intent (this, PodcastPreferences.class);
				startActivity (intent);
				break;
			}
			case R.id.goto_current_track: {
				// Opening the current track needs a service playing a list that matches this one
				// and a set current index; otherwise a toast says there is no current track.
				if (playlist != null && audioService != null) {
					boolean thisCurrent = playlist.matches (audioService.getPlaylist());
					int curIndex = playlist.getCurrentIndex();
					if (thisCurrent && curIndex != -1) {
								intent = new Intent (this, Podcast35125_Episode.class);
								intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra ("TRACK_INDEX", curIndex);
								Podcast35125_PlaylistManager.setCurrentPlaylist (playlist);
								startActivity (intent);
							} else {
						Toast.makeText (this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText (this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			}
			// Both shuffle items return false and so fall through to the superclass, leaving the
			// play order unchanged.
			case R.id.shuffle_mode_off: {
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				result = false;
				break;
			}
			case R.id.share: {
				shareText = "";
				// Share text comes from the service's now-playing title and item URL when it has a
				// track. A title equal to the no_track string is skipped. Without a track, the
				// playlist's current item is used, and with neither the theme title fills the
				// template.
				if (audioService != null &&
						audioService.hasTrack()) {
					String title = audioService.getNowPlayingTitle();
					if (title != null && title.length() > 0 &&
							!title.equals (getString (R.string.no_track))) {
						shareText = getString (R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText (playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString (R.string.listening_to,
							ActivityHelper.getThemeTitle (this, themeIndex));
				}
				shareIntent = new Intent (Intent.ACTION_SEND);
				shareIntent.setType ("text/plain");
				shareIntent.putExtra (Intent.EXTRA_TEXT, shareText);
				startActivity (shareIntent);
				break;
			}
			case R.id.refresh: {
				// The list position is saved before refreshing so setupAdapter can restore it
				// after the expanded list arrives.
				saveListPosition();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent audioIntent =
							new Intent (audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService (audioIntent);
				}
				break;
			}
			default: {
				result = false;
				break;
			}
		}
		// Any case that left result false still gets a chance in the superclass.
		return (result || super.onOptionsItemSelected (item));
	}

	@Override
	public void onPause ()
	{
		super.onPause ();
		// The list position, playback state and current index are stored whenever the screen is
		// paused.
		saveListPosition ();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);
		switch (id) {
			// Chooses the task by item kind: live streams use PlaylistInfoTask unless the same URL
			// already failed, assets use AssetInfoTask on a file descriptor and other items use
			// RemoteInfoTask. Every result reaches showTrackInfo through InfoListener.
			case DIALOG_ID_TRACK_INFO_PROGRESS: {
				AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.streamType.isLive()) {
						if (!hasNewHtml (item.url)) {
							// A live stream whose URL equals lastBadHtml shows empty info at once
							// instead of fetching again.
							showTrackInfo (item, TrackInfo.empty());
							break;
						}
						trackInfoItem = item;
						InfoListener listener =
							new InfoListener (item);
						PlaylistInfoTask task =
							new PlaylistInfoTask (listener);
						infoTask = task;
						task.execute (item.url);
					} else {
						trackInfoItem = item;
						InfoListener listener =
							new InfoListener (item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask (listener);
							infoTask = task;
							try {
								String itemUrl = item.url;
								String folder = playlist.folder;
								String fullPath = itemUrl;
								// Assets live under the playlist folder when one is set; folder
								// "audio" and url "a.mp3" open "audio/a.mp3".
								if (folder != null && !"".equals (folder)) {
									fullPath = folder + "/" + itemUrl;
								}
								AssetFileDescriptor afd;
								afd = getAssets().openFd (fullPath);
								task.execute (afd);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post (new Runnable () {
										@Override
										public void run () {
											removeDialog (DIALOG_ID_TRACK_INFO_PROGRESS);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask (listener);
							infoTask = task;
							task.execute (item.url);
						}
					}
				} else {
					// No item to fetch, for instance after recreation without one, so the progress
					// dialog is removed in the same posted way.
					if (handler != null) {
						handler.post (new Runnable () {
							@Override 
							public void run () {
								removeDialog (DIALOG_ID_TRACK_INFO_PROGRESS);
							}
						});
					}
				}
				break;
			}
			case DIALOG_ID_TRACK_INFO: {
				// Fields are filled only while the dialog is meant to show and its view exists.
				if (!showingTrackInfo || trackInfoView == null) break;
				TextView trackTitle = (TextView) trackInfoView.findViewById (R.id.title_text);
				if (trackTitle != null) {
					// An empty title shows the track_has_no_title string instead.
					trackTitle.setText ((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
							getString (R.string.track_has_no_title));
				}
				View trackHeadingArtistText = trackInfoView.findViewById (R.id.artist_heading);
				View trackLineArtist = trackInfoView.findViewById (R.id.artist_line);
				TextView trackArtist = (TextView) trackInfoView.findViewById (R.id.artist_text);
				// Each field's heading, separator line and text are shown or hidden together, so
				// empty fields leave no gap; artist, album, year, stream info and description all
				// follow this rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackHeadingArtistText != null) {
						trackHeadingArtistText.setVisibility (View.VISIBLE);
					}
					if (trackLineArtist != null) {
						trackLineArtist.setVisibility (View.VISIBLE);
					}
					if (trackArtist != null) {
						trackArtist.setText (trackInfoArtist);
						trackArtist.setVisibility (View.VISIBLE);
					}
				} else {
					if (trackHeadingArtistText != null) {
						trackHeadingArtistText.setVisibility (View.GONE);
					}
					if (trackLineArtist != null) {
						trackLineArtist.setVisibility (View.GONE);
					}
					if (trackArtist != null) {
						trackArtist.setVisibility (View.GONE);
					}
				}
				View trackHeadingAlbumText = trackInfoView.findViewById (R.id.album_heading);
				View trackLineAlbum = trackInfoView.findViewById (R.id.album_line);
				TextView trackAlbum = (TextView) trackInfoView.findViewById (R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackHeadingAlbumText != null) {
						trackHeadingAlbumText.setVisibility (View.VISIBLE);
					}
					if (trackLineAlbum != null) {
						trackLineAlbum.setVisibility (View.VISIBLE);
					}
					if (trackAlbum != null) {
						trackAlbum.setText (trackInfoAlbum);
						trackAlbum.setVisibility (View.VISIBLE);
					}
				} else {
					if (trackHeadingAlbumText != null) {
						trackHeadingAlbumText.setVisibility (View.GONE);
					}
					if (trackLineAlbum != null) {
						trackLineAlbum.setVisibility (View.GONE);
					}
					if (trackAlbum != null) {
						trackAlbum.setVisibility (View.GONE);
					}
				}
				View trackHeadingYearText = trackInfoView.findViewById (R.id.year_heading);
				View trackLineYear = trackInfoView.findViewById (R.id.year_line);
				TextView trackYear = (TextView) trackInfoView.findViewById (R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackHeadingYearText != null) {
						trackHeadingYearText.setVisibility (View.VISIBLE);
					}
					if (trackLineYear != null) {
						trackLineYear.setVisibility (View.VISIBLE);
					}
					if (trackYear != null) {
						trackYear.setText (trackInfoYear);
						trackYear.setVisibility (View.VISIBLE);
					}
				} else {
					if (trackHeadingYearText != null) {
						trackHeadingYearText.setVisibility (View.GONE);
					}
					if (trackLineYear != null) {
						trackLineYear.setVisibility (View.GONE);
					}
					if (trackYear != null) {
						trackYear.setVisibility (View.GONE);
					}
				}
				View trackHeadingShoutcastText = trackInfoView.findViewById (R.id.shoutcast_heading);
				View trackLineShoutcast = trackInfoView.findViewById (R.id.shoutcast_line);
				TextView trackShoutcast = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackHeadingShoutcastText != null) {
						trackHeadingShoutcastText.setVisibility (View.VISIBLE);
					}
					if (trackLineShoutcast != null) {
						trackLineShoutcast.setVisibility (View.VISIBLE);
					}
					if (trackShoutcast != null) {
						trackShoutcast.setText (trackInfoShoutcast);
						trackShoutcast.setVisibility (View.VISIBLE);
					}
				} else {
					if (trackHeadingShoutcastText != null) {
						trackHeadingShoutcastText.setVisibility (View.GONE);
					}
					if (trackLineShoutcast != null) {
						trackLineShoutcast.setVisibility (View.GONE);
					}
					if (trackShoutcast != null) {
						trackShoutcast.setVisibility (View.GONE);
					}
				}
				View trackHeadingText = trackInfoView.findViewById (R.id.description_heading);
				View trackLineDescription = trackInfoView.findViewById (R.id.description_line);
				TextView trackDescription = (TextView) trackInfoView.findViewById (R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackHeadingText != null) {
						trackHeadingText.setVisibility (View.VISIBLE);
					}
					if (trackLineDescription != null) {
						trackLineDescription.setVisibility (View.VISIBLE);
					}
					if (trackDescription != null) {
						trackDescription.setText (trackInfoDescription);
						trackDescription.setVisibility (View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after the
						// description text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
						if (scrollView != null) {
							scrollView.post (new Runnable () {
								@Override
								public void run () {
									scrollView.scrollTo (0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackHeadingText != null) {
						trackHeadingText.setVisibility (View.GONE);
					}
					if (trackLineDescription != null) {
						trackLineDescription.setVisibility (View.GONE);
					}
					if (trackDescription != null) {
						trackDescription.setVisibility (View.GONE);
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		MenuItem currentTrackItem = menu.findItem (R.id.goto_current_track);
		if (currentTrackItem != null) {
			// The current-track item is visible only when the service plays this list and a
			// current index is set.
			boolean shouldBeEnabled = (playlist != null &&
					audioService != null &&
					playlist.matches (audioService.getPlaylist()) &&
					playlist.getCurrentIndex() != -1);
			currentTrackItem.setVisible (shouldBeEnabled);
		}
		return super.onPrepareOptionsMenu (menu);
	}

	@Override
	protected void onRestart ()
	{
		super.onRestart();
		// Only expandable lists react: a list left EXPANDED is expanded again, and a SAVED one is
		// reloaded if older than a day.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Podcast35125_PlaylistManager.getStatus (this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistRefresh (DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	public void onResume ()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// Marks that the activity is being recreated with a retained instance; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance ();
	}

	@Override
	public void onSaveInstanceState (Bundle savedInstanceState)
	{
		super.onSaveInstanceState (savedInstanceState);
		// The item is stored only while a fetch is pending; its presence on restore means the
		// fetch is redone.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable ("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString ("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the info dialog is showing; otherwise the last
		// stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY ();
				savedInstanceState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString ("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString ("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString ("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString ("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString ("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean ("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean ("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString ("StatusText", statusText);
	}

	@Override
	public void onStart ()
	{
		super.onStart ();
		// The default play mode is re-read on every start, so preference changes take effect on
		// return.
		playerType = PodcastPreferences.getDefaultPlayMode (this);
		// Binding with BIND_AUTO_CREATE creates the player service if needed; the flag prevents a
		// second bind while the first is still pending.
		if (!audioServiceBound && !audioServiceBindRequested) {
			Intent intent;
			audioServiceBindRequested = true;
			intent = new Intent ("quran.tilawatequran.islamsobhimp3.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra ("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);
			bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent intent = new Intent ("quran.tilawatequran.islamsobhimp3.AudioCache.action.START",
					null, this.getApplicationContext(),
					AudioCacheService.class);
			// The cache service is started and then bound, so it keeps running after onStop
			// unbinds it.
			startService (intent);
			bindService (intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFileName ("audio_cache.dat");
			audioCacheService.openFile ("Podcast35125_cache.dat");
		}
		// Receivers are created only when null, so a repeated onStart never registers one twice;
		// all go through LocalBroadcastManager and so receive only in-process broadcasts.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter (
					"quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DELETED");
			filter.addAction ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.LOADED");
			filter.addAction ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.CANCELLED");
			filter.addAction ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver (audioCacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter (
					"quran.tilawatequran.islamsobhimp3.broadcast.STATE_CHANGED");
			filter.addAction ("quran.tilawatequran.islamsobhimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("quran.tilawatequran.islamsobhimp3.broadcast.POSITION_CHANGED");
			filter.addAction ("quran.tilawatequran.islamsobhimp3.broadcast.TRACK_CHANGED");
			filter.addAction ("quran.tilawatequran.islamsobhimp3.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver ();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver (audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter ("quran.tilawatequran.islamsobhimp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("quran.tilawatequran.islamsobhimp3.SetRingtoneService.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver ();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver (setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter (
                    "quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver ();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver (playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop ()
	{
		super.onStop ();
		// Expandable lists are saved on stop unless the manager is already saving.
		if (playlistExpandable &&
				!Podcast35125_PlaylistManager.isSaving (this)) {
			savePlaylist();
		}
		// A running sync is cancelled; its result is then ignored by onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel (true);
			cacheSyncTask = null;
		}
		// The player binding is dropped whether it completed or was only requested.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService (audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}
		AudioListAdapter adapter =
			(AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheController (null);
		}
		// A save request is made while audioCacheService is still set, since the unbind below
		// nulls it.
		AudioCacheService.requestSaveIfChanged (this, audioCacheService);
		if (audioCacheBound || audioCacheBindRequested) {
			unbindService (cacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver (audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver (setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views cached by lazy lookup are dropped and the spinner stopped, so nothing holds them
		// across the stop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady (int swatch, int parentScheme)
	{
		// -1 marks no swatch, keeping the current color.
		if (swatch != -1) {
			toolbarColor = swatch;
		}
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}

	@Override
	protected void setContentView ()
	{
		// The layout supplies the recycler, ad layout, time label and track title views that the
		// rest of the activity looks up.
		setContentView (R.layout.audio_main);
	}

	///////////////////////////////////////////////////////////////////////////
	// Playlist
	//

	private Playlist.RepeatMode getRepeatMode ()
	{
		// The mode setRepeatMode stored, OFF while none is stored.
		return Playlist.RepeatMode.valueOf (getSharedPreferences (
				"quran.tilawatequran.islamsobhimp3.SoundBoardActivity", MODE_PRIVATE)
				.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Applies the mode to the service, to the playlist and to the shared "SoundBoardActivity"
	 * preferences, which getRepeatMode reads; commit writes synchronously.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode (mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences activityPrefs =
				getSharedPreferences (
				"quran.tilawatequran.islamsobhimp3.SoundBoardActivity", MODE_PRIVATE);
		if (activityPrefs != null) {
			SharedPreferences.Editor editor =
			activityPrefs.edit();
			if (editor != null) {
				editor.putString ("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// A null or empty message, as from the options menu, changes the mode silently.
		if (message == null || message.length() <= 0) return;
		if (message != null && message.length() > 0) {
			// The single toast is created on first use and then only has its text replaced.
			if (toast == null) {
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText (message);
				toast.show();
			}
		}
	}

	/**
	 * Returns SEQUENTIAL here; the playlist and service modes are consulted only when the starting
	 * value is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode =
			Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode; }

	/**
	 * The SAVE intent carries only the file name; the list to write is passed through the
	 * manager's current playlist, set just before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent ("quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.action.SAVE", null,
			Podcast35125.this,
				Podcast35125_PlaylistManager.class);
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILENAME",
				"Podcast35125_playlist.json");
		Podcast35125_PlaylistManager.setCurrentPlaylist (playlist);
		startService (intent);
	}

	/**
	 * Stores the first fully visible row; -1, meaning an empty list or no row fully visible, is
	 * saved as 0. With a playlist, its playback state and current index are stored too.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences (MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt (AUDIO_LIST_POSITION_PREF_NAME, position);
					if (playlist != null) {
						editor.putString (AUDIO_PLAYER_STATE_PREF_NAME,
							playlist.playbackState.name());
						editor.putInt (AUDIO_CURRENT_TRACK_PREF_NAME,
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences (MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt (AUDIO_LIST_POSITION_PREF_NAME, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition (position);
			}
		}
	}

	/**
	 * Seeds the manager's current playlist with an empty list carrying name, type, modes and
	 * episode activity, then asks it to expand the four resource arrays. The manager is told to
	 * save the result to Podcast35125_playlist.json, and the answer returns as a PLAYLIST_EXPANDED
	 * or ERROR broadcast.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent ("quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.action.EXPAND", null,
				Podcast35125.this.getApplicationContext(), Podcast35125_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);
		builder.name = "Podcast35125/podcast_playlist_2";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "quran.tilawatequran.islamsobhimp3.Podcast35125_Episode";
		Podcast35125_PlaylistManager.setCurrentPlaylist (builder.build());
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast35125_track_files);
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast35125_track_titles);
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast35125_track_descriptions);
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast35125_track_types);
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILENAME",
				"Podcast35125_playlist.json");
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService (intent);
		// The spinner starts at once, or is deferred until the menu exists.
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved list if it is no older than maxAge milliseconds;
	 * DAY_IN_MILLIS is 86,400,000. The answer arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers a full expansion.
	 */
	private void requestPlaylistRefresh (long maxAge) {
		Intent intent = new Intent ("quran.tilawatequran.islamsobhimp3.Podcast35125.PlaylistManager.action.LOAD", null,
				this, Podcast35125_PlaylistManager.class);
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILENAME",
				"Podcast35125_playlist.json");
		intent.putExtra ("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService (intent);
	}

	private void setupAdapter () {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap the playlist and, when bound, the
		// cache controller.
		if (recyclerView.getAdapter() == null) {
            int listItemResId = R.layout.podcast_list_row_podcast35125;
            recyclerView.setAdapter (new AudioListAdapter (
                    Podcast35125.this, this, this, playlist,
                    audioCacheService, listItemResId));
		} else {
			AudioListAdapter adapter =
				(AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist (playlist);
				if (audioCacheService != null) {
					adapter.setCacheController (audioCacheService);
				}
			}
		}
		// Scrolling happens after the adapter has its rows, so the saved position can be reached.
		restoreScrollPosition();
		// Auto-play needs both the list and the service; without the service, onServiceConnected
		// performs it later.
		if (playlist == null || audioService == null) return;
		// Auto-play starts only when the service is stopped, or paused on a different list; a
		// service playing something keeps playing. Example: service paused on this same list,
		// AutoPlayTrack 2, nothing is started but the index is still consumed.
		if (autoPlayTrack >= 0) {
			boolean thisCurrent = playlist.matches (audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !thisCurrent)) {
				playTrack (autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (startPlayback) {
			boolean thisCurrent = playlist.matches (audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !thisCurrent)) {
				playTrack (0);
			}
		} else {
			// With neither auto-play nor startPlayback set, the method ends here without touching
			// startPlayback.
			return;
		}
		startPlayback = false;
	}

	// Hands a freshly loaded playlist to the audio service, keeping the
	// current track position when the service already plays the same list.
	private void syncServicePlaylist (Playlist newPlaylist) {
		// Without a service or a new list there is nothing to hand over.
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist curPlaylist = audioService.getPlaylist();
		if (curPlaylist != null) {
			// Called before the isSameList comparison that follows.
			Playlist.prepareCompare();
			// If the service's list is the activity's current list, the index search is skipped
			// and only the playback state is copied.
			if (!curPlaylist.isSameList (playlist)) {
				// A service playing an unrelated list is left alone and keeps its own playlist.
				if (!curPlaylist.matches (newPlaylist)) {
					return;
				}
				// If the service's index is unset or points to a different item in the new list, the
				// playing item is looked up in the new list, first as an object and then by URL.
				int curIndex = curPlaylist.getCurrentIndex();
				if (curIndex == -1 ||
						!AudioItem.isSameTrack (
							newPlaylist.getItem (curIndex),
							audioService.getCurrentItem())) {
					AudioItem curItem =
							audioService.getCurrentItem();
					if (curItem != null) {
						curIndex = newPlaylist.indexOf (curItem);
						if (curIndex == -1) {
							curIndex = newPlaylist.indexOf (curItem.url);
						}
					} else {
						curIndex = -1;
					}
				}
				// The found index is applied only if valid in the new list; -1 leaves the new
				// list's index as built.
				if (newPlaylist.isValidIndex (curIndex)) {
					newPlaylist.setCurrentIndex (curIndex);
				}
			}
			// The service's playback state is copied so the context menu can read it from the
			// playlist.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist (newPlaylist);
		audioService.playerType = 2;
	}

	///////////////////////////////////////////////////////////////////////////
	// Refresh handling
	//
	private void stopRefreshAnimation()
	{
		// Collapsing the action view stops the spinner; the flag is cleared even when no menu item
		// exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView (refreshItem);
		}
		refreshSpinning = false;
	}

	private void startRefreshAnimation()
	{
		// Without a menu item the request is remembered in refreshSpinning, and
		// onCreateOptionsMenu starts the spin later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView (refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Cache sync
	//
	private class CacheSyncTask extends AsyncTask {
		public CacheSyncTask () {
		}

		@Override
		protected Object doInBackground (Object [] params) {
			boolean dirty = false;
			// The services are read once: onStop and onDestroy clear the fields while this runs.
			AudioCacheService audioCacheService = Podcast35125.this.audioCacheService;
			AudioService audioService = Podcast35125.this.audioService;

			// Nothing is synced until both the playlist and the cache service exist; the result
			// then stays false.
			if (playlist != null && audioCacheService != null) {
				// Storage and network readiness are read once for the whole pass.
				boolean storageAvailable =
						StorageChecker.isStorageReady();
				boolean downloadAllowed =
						StorageChecker.isNetworkReady();
				if (audioService != null) {
					boolean thisCurrent = playlist.matches (audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands as the current
					// item so no row matches it.
					AudioItem curItem = thisCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int nItems = playlist.size();
					for (int i = 0; i < nItems; i++) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem (i);
						if (item != null) {
							String url = item.url;
							boolean thisItemCurrent = item.matches (curItem);
							// For each cached URL, a set file flag whose file is gone is cleared,
							// and a DOWNLOADED status whose flag is clear gets the flag set if the
							// file exists or is reset to NONE otherwise. Without storage access,
							// files count as missing.
							if (audioCacheService.isCached (url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem (url);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (storageAvailable &&
											audioCacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										File file = new File (audioCacheService.getFilePath (cacheItem.fileName));
										fileExists = file.exists();
									}
									if (!fileExists) {
										audioCacheService.setFileFlag (url, false);
										dirty = true;
									}
								} else if (cacheItem.status ==
										CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = false;
									if (storageAvailable &&
											audioCacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										File file = new File (audioCacheService.getFilePath (cacheItem.fileName));
										fileExists = file.exists();
									}
									if (fileExists) {
										audioCacheService.setFileFlag (url, true);
									} else {
										audioCacheService.setStatus (url, CacheItem.CacheStatus.NONE);
									}
									dirty = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads are resumed when the network is ready, but only
								// for remote, non-live items.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.streamType.isLive()) {
										audioCacheService.downloadFile (item.url, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING ||
											status == CacheItem.CacheStatus.STREAMING) {
									if (!thisCurrent || !thisItemCurrent) {
										audioCacheService.setStatus (url,
												CacheItem.CacheStatus.STOPPED);
										dirty = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live player state, and this always marks the pass as dirty.
							if (thisCurrent && thisItemCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus (url,
												CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus (url,
												CacheItem.CacheStatus.PLAYING);
									}
									dirty = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus (url,
											CacheItem.CacheStatus.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only the file flag and downloaded-status checks
					// run; playing states are not touched.
					int nItems = playlist.size();
					for (int i = 0; i < nItems; i++) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem (i);
						if (item != null) {
							String url = item.url;
							if (audioCacheService.isCached (url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem (url);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (storageAvailable &&
											audioCacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										File file = new File (audioCacheService.getFilePath (cacheItem.fileName));
										fileExists = file.exists();
									}
									if (!fileExists) {
										audioCacheService.setFileFlag (url, false);
										dirty = true;
									}
								} else if (cacheItem.status ==
										CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = false;
									if (storageAvailable &&
											audioCacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										File file = new File (audioCacheService.getFilePath (cacheItem.fileName));
										fileExists = file.exists();
									}
									if (fileExists) {
										audioCacheService.setFileFlag (url, true);
									} else {
										audioCacheService.setStatus (url, CacheItem.CacheStatus.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			}
			// dirty reports whether any cache entry changed, so the UI thread knows whether to
			// redraw.
			return Boolean.valueOf (dirty);
		}

		@Override
		protected void onPostExecute (Object result) {
			// Rows redraw only for a completed pass that changed something.
			boolean dirty = ((Boolean) result).booleanValue();
			if (!isCancelled() && dirty) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled () {
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Track info
	//
	private class InfoListener implements android.os.Handler.Callback {
		/**
		 * The item the info was requested for, passed on with the result because the task result
		 * holds only the TrackInfo.
		 */
		private AudioItem item;

		public InfoListener (AudioItem item) {
			this.item = item;
		}

		@Override
		public boolean handleMessage (android.os.Message message) {
			// message.obj must hold the TrackInfo result; returning true marks the message as
			// handled.
			showTrackInfo (item, (TrackInfo) message.obj);
			return true;
		}
	}

	/**
	 * True for a non-null argument that differs from lastBadHtml; onPrepareDialog passes the
	 * item's URL.
	 */
	private boolean hasNewHtml (String html) {
		return html != null && !html.equals (lastBadHtml);
	}

	private void showTrackInfo (final AudioItem item, final TrackInfo trackInfo) {
		// Fetch state is cleared before posting, so the activity no longer counts a fetch as
		// pending once a result exists.
		infoTask = null;
		trackInfoItem = null;
		if (handler == null) return;
		// The work runs through handler, which was created with the activity, so the dialog calls
		// happen on that thread.
		handler.post (new Runnable () {
			@Override
			public void run () {
				removeDialog (DIALOG_ID_TRACK_INFO_PROGRESS);
				String shoutcastText = "";
				// TrackInfo.empty() is compared by identity; that shared instance means no stream
				// data was found.
				if (trackInfo != null &&
					trackInfo != TrackInfo.empty()) {
					String newLine = System.getProperty ("line.separator");
					int length = trackInfo.getStreamName().length();
					// A non-empty stream name is appended to the item title after a blank line.
					if (length > 0) {
						trackInfoTitle = item.title + newLine + newLine +
							trackInfo.getStreamName();
					} else {
						trackInfoTitle = item.title;
					}
						// A nonzero online value reads as online. The listener counts and the
						// bitrate each follow on their own line.
						shoutcastText += getString (
							trackInfo.online != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline);
						shoutcastText += newLine;
						shoutcastText += getString (R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcastText += newLine;
						shoutcastText += getString (R.string.metadata_peak_listeners,
							trackInfo.peakListeners);
						shoutcastText += newLine;
						shoutcastText += getString (R.string.metadata_max_listeners,
							trackInfo.maxListeners);
						shoutcastText += newLine;
						shoutcastText += getString (R.string.metadata_bitrate,
							trackInfo.bitrate);
				} else {
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = shoutcastText;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog (DIALOG_ID_TRACK_INFO);
				// An empty result stores the item URL in lastBadHtml, so the next request for that
				// live stream shows empty info without fetching.
				if (trackInfo == TrackInfo.empty()) lastBadHtml = item.url;
			}
		});
	}

	/**
	 * The text is stored in statusText before the view is touched, so it survives even when the
	 * title view does not exist yet.
	 */
	private void setTrackTitle (String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)
					findViewById (R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText (title);
		}
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName () {
			return ("Podcast").toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value; setAsRingtone passes only those three.
	 */
	private String ringtoneTypeName (int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException ("Invalid type: " + type);
			}
		}
		return getString (resId);
	}
}
