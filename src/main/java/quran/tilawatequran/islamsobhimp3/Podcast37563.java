/*
 * Shows a podcast's episodes in a RecyclerView and controls their playback, downloads, sharing and
 * tone setting. Playback goes through a bound AudioService and downloads through a bound
 * AudioCacheService. The episode list comes from string-array resources, built directly or
 * expanded and saved as JSON by Podcast37563_PlaylistManager. onCreate builds or requests the
 * playlist, onStart binds both services and registers four local broadcast receivers, and the
 * service connection callbacks hand the playlist to the player and start a CacheSyncTask. onStop
 * saves, cancels, unbinds and unregisters in turn. The playlist, audioService and
 * audioCacheService fields are the state that every callback, receiver and menu handler reads.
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
import android.content.res.Resources;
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
import java.util.Date;

/**
 * Acts as its own listener for the player buttons, row taps and row context menus, and takes
 * adapter callbacks such as openEpisode and populateContextMenu.
 */
public class Podcast37563 extends AndromoActivity implements android.view.View.OnClickListener, AudioViewHolder.ItemClickListener, AudioViewHolder.ContextMenuListener, AudioListAdapter.AdapterDataListener, AudioListAdapter.AdapterEventListener
{
	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog: 2 is the track-info
	 * dialog and 3 is the progress dialog shown while a lookup runs.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GETTING_FILE_INFO_DIALOG_ID = 3;
	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as the keys that
	 * ensureStorageThenSetTone and onRequestPermissionsResult map to ringtone, notification or
	 * alarm tone types.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_WRITE_SETTINGS_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; its result arrives in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids. Each menu item's id carries the track index, and
	 * onContextItemSelected switches on the group id to pick the action.
	 */
	private static final int MENU_GROUP_ID_RINGTONE = 1;
	private static final int MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ID_ALARM_SOUND = 3;
	private static final int MENU_GROUP_ID_SHARE = 4;
	private static final int MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_ID_DOWNLOAD = 12;
	private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_ID_STREAM = 14;
	private static final int MENU_GROUP_ID_PLAY = 15;
	private static final int MENU_GROUP_ID_PAUSE = 16;
	private static final int MENU_GROUP_ID_STOP = 17;
	private static final int MENU_GROUP_ID_REWIND = 18;
	private static final int MENU_GROUP_ID_DELETE = 19;
	private static final int MENU_GROUP_ID_FILE_INFO = 6;
	/**
	 * Prefix of the playlist-manager action strings defined at the end of the class.
	 */
	private static final String PACKAGE_PREFIX = "quran.tilawatequran.islamsobhimp3.Podcast37563.";
	/**
	 * -1 means not yet read; onCreate fills it, and it supplies the theme title used as the
	 * fallback share text.
	 */
	int themeIndex = -1;
	/**
	 * Pending tone request kept across the permission dialog, the settings screen and the
	 * permission result; -1 in both fields means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Overwritten in onStart with PodcastPreferences.getDefaultPlayMode.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;
	/**
	 * One Toast is reused by setRepeatMode, so quick repeated taps replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	private int sentinelX = -536870913;
	private int sentinelY = -536870913;
	/**
	 * Static, so it is shared by every instance of this activity; it gates the download entries
	 * that populateContextMenu adds.
	 */
	private static boolean downloadOptionsEnabled;
	/**
	 * bound turns true in onServiceConnected. bindRequested is set just before bindService so
	 * onStart and playTrackAt do not bind twice while the callback is still pending. onStop clears
	 * both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * Switches that onContextItemSelected checks before running the ringtone, notification, alarm
	 * or share action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * Read in onCreateOptionsMenu: true keeps the share action in the toolbar, false removes it.
	 */
	private boolean shareMenuVisible = false;
	/**
	 * Flipped on each run of timeBlinkTimer to alternate the current-time label's visibility.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread. That is what lets showTrackInfo accept results from lookup tasks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent.
	 * onServiceConnected or setupAdapter uses it, whichever first sees both a playlist and a
	 * service, and then resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Obtained in onCreate; all four receivers are registered and unregistered through it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The cast assumes the binder is a ServiceBinder whose serviceReference holds the
			// AudioService; the result is null-checked below.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			// Nothing is handed over until the playlist exists. If it is still loading,
			// setupAdapter and the PlaylistManagerReceiver do the hand-over later.
			if (playlist != null && audioService != null)
			{
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				// An idle service with no list is given this playlist.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUiAttached(true);
				}
				else if (playlist.matches(audioServicePlaylist))
				{
					playlist = audioServicePlaylist;
					audioService.playerType = 2;
					audioService.setUiAttached(true);
					// The adapter may not exist yet when the playlist arrives by broadcast after
					// the bind.
					final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// Both connection callbacks start a sync. The first to run checks only what that
				// service allows, and the second repeats the pass once both services are known.
				// doInBackground returns false at once if the cache service is still missing.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}

				// Auto-play fires here when the service connects after the playlist is ready.
				// Unlike setupAdapter, this path starts the track without checking whether the
				// service is already stopped or paused. Both flags are cleared so setupAdapter
				// does not start it again.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirstTrack = false;
				}
				else if (autoPlayFirstTrack)
				{
					playTrackAt(0);
					autoPlayFirstTrack = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can re-check the
			// go-to-current-track item now that a service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// Only the flag changes; the audioService field keeps its reference.
			audioServiceBound = false;
		}
	};

	private boolean cacheServiceConnected;
	private boolean cacheServiceStarted;

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceConnected = true;

			// The cache service is given a general file name and a file for this podcast. The
			// LOADED branch of AudioCacheServiceReceiver accepts either of these two names.
			audioCacheService.setCurrentFileName("audio_cache.dat");
			audioCacheService.openFile("Podcast37563_cache.dat");

			// The UI is marked attached only when the player is on this playlist.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
			{
				audioService.setUiAttached(true);
			}

			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				// The adapter draws each row's download state from this controller.
				adapter.setCacheController(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// On disconnect, cacheData and the adapter's controller are dropped so rows stop
			// reading a dead service.
			cacheServiceConnected = false;
			cacheData = null;
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheController(null);
			}
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, driven by
	 * BlinkRunnable's scheduling.
	 */
	private BlinkRunnable timeBlinkTimer = new BlinkRunnable(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Polls the player for its position, moves the seek bar and updates the time label. It
	 * re-posts itself every 1000 ms through the seek bar while the player reports isPlaying, and
	 * it stops once playback stops or either the service or the bar is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				// Fields are copied to locals so each is checked once and then used without being
				// reread.
				final SeekBar currentSeekBar = seekBar;
				if (currentSeekBar != null)
				{
					final AudioService currentAudioService = audioService;
					final int position = currentAudioService.getPosition();
					// A position of -1 means the player has none: the bar is given -1, which
					// ProgressBar clamps to its minimum, and the label reads "0:00".
					if (position != -1)
					{
						currentSeekBar.setProgress(position);

						// The label view is looked up lazily and cached in the field.
						if (timeCurrentView == null)
						{
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}

						if (timeCurrentView != null)
						{
							timeCurrentView.setText(TimeFormatter.formatTime(position));
						}
					}
					else
					{
						currentSeekBar.setProgress(position);

						if (timeCurrentView == null)
						{
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}

						if (timeCurrentView != null)
						{
							timeCurrentView.setText("0:00");
						}
					}

					if (currentAudioService.isPlaying())
					{
						// The bar's own handler schedules the next tick, so the loop runs on the
						// UI thread.
						currentSeekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Registered in onStart for seven cache actions and unregistered in onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// A status change can touch any row, so the whole list is redrawn.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fromUrl = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOf(fromUrl);
					}
				}
			}
			else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DELETED".equals(action))
			{
				// The deletion toast appears only when the deleted URL belongs to this playlist,
				// so deletions made for other lists stay silent.
				final String fromUrl = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (playlist != null)
					{
						final int index = playlist.indexOf(fromUrl);
						if (index != -1)
						{
							Toast.makeText(Podcast37563.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
				if (filename != null)
				{
					// Matches the two file names passed to the cache service on connect. A reload
					// of either re-runs the sync and redraws the rows.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast37563_cache.dat"))
					{
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null)
						{
							cacheSyncTask.execute();
						}

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ERROR".equals(action))
			{
				// Only non-empty error messages reach the user.
				final String errorMessage = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast37563.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Player broadcasts are ignored unless the service's playlist matches this one, so another
	 * list's progress does not move this activity's seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			else if ("quran.tilawatequran.islamsobhimp3.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.STATE");
				intent.getIntExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 0);
				// Play-state icons live in the rows, so a state change redraws the list.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("quran.tilawatequran.islamsobhimp3.broadcast.POSITION_CHANGED".equals(action))
			{
				final SeekBar currentSeekBar = seekBar;
				if (currentSeekBar != null)
				{
					// Position defaults to 0 when the extra is missing and feeds both the bar and
					// the label.
					final int position = intent.getIntExtra("quran.tilawatequran.islamsobhimp3.extra.SEEK_POSITION", 0);
					currentSeekBar.setProgress(position);
					if (timeCurrentView == null)
					{
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}

					if (timeCurrentView != null)
					{
						timeCurrentView.setText(TimeFormatter.formatTime(position));
					}
				}
			}
			else if ("quran.tilawatequran.islamsobhimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("quran.tilawatequran.islamsobhimp3.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("quran.tilawatequran.islamsobhimp3.broadcast.ERROR".equals(action))
			{
				final String errorStatusText = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE");
				if (errorStatusText != null)
				{
					// Routed through setStatusText, which also stores the text so
					// onSaveInstanceState keeps it across rotation.
					setStatusText(errorStatusText);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Handles the playlist manager's load, expand and error broadcasts. The first two replace the
	 * shown playlist with Podcast37563_PlaylistManager.getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced. It is true when the service has
				// no list or its list matches the outgoing one. Example: service holds list A, the
				// reload yields A'; matches(A) is true, so the service is moved onto A' below.
				final boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// A reloaded list starts with repeat OFF and the shuffle mode from getShuffleMode.
				final Playlist.RepeatMode lastRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode lastShuffleMode = getShuffleMode();

				final Playlist newPlaylist = Podcast37563_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;

					// Called after the field already points at the new list, so inside it the
					// field and the argument are the same list.
					updateServicePlaylist(playlist);

					setupAdapter();
					// The loaded list is written back at once, so the reset repeat and shuffle
					// modes persist. The expanded branch below does not save, since expandPlaylist
					// asks the manager to save after expanding.
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved list can be loaded, the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode lastRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode lastShuffleMode = getShuffleMode();

				final Playlist newPlaylist = Podcast37563_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;

					updateServicePlaylist(playlist);

					setupAdapter();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when the manager returned no list.
				stopRefreshAnimation();
			}
			else if ("quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusName = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Enum.valueOf throws IllegalArgumentException for a status name that matches
					// no PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						// Only a failed expansion stops the refresh spinner; other error statuses
						// leave it as it is.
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

	private PlaylistManagerReceiver playlistManagerReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("quran.tilawatequran.islamsobhimp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("quran.tilawatequran.islamsobhimp3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The playlist that the adapter, both services and every menu action work on; null until it is
	 * built or loaded.
	 */
	private Playlist playlist;
	private CacheController cacheData;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private AudioService audioService;
	/**
	 * Latest toolbar colour reported to onToolbarSwatchReady.
	 */
	private int toolbarSwatch;
	/**
	 * Static, so one checker is shared by all instances and isParentReachable queries it with
	 * "material".
	 */
	private static AndromoActivity.ParentReachChecker parentReachability = new AndromoActivity.ParentReachChecker();

	/**
	 * Each caller passes a fresh request code. PendingIntents that differ only in extras are
	 * treated as the same, and with flags 0 an existing one keeps its old extras. A repeated code
	 * would therefore replay an earlier track index.
	 */
	static PendingIntent getPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String label, final int requestCode)
	{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, label), 0);
	}

	/**
	 * Builds the service's play command: track index, player type 2, playlist id when a list is
	 * given, the manager prefix and an optional title. It also carries a PendingIntent that asks
	 * the playlist manager to load this podcast's saved JSON.
	 */
	private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String label)
	{
		final Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast37563_PlaylistManager.getPrefix());

		if (label != null && !label.isEmpty())
		{
			intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TITLE", label);
		}

		final Intent loadPlaylistIntent = Podcast37563_PlaylistManager.createLoadIntent(context, "Podcast37563_playlist.json");
		// NotificationIds.next gives this inner PendingIntent its own request code, for the same
		// reason as in getPlayPendingIntent.
		final PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, NotificationIds.next(), loadPlaylistIntent, 0);
		intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

		return intent;
	}

	/**
	 * Builds "title (artist, album, date) url" and drops the parts that are empty. Example: title
	 * "Ep 1", artist "A", no album, no date, url "u" gives "Ep 1 (A) u". With no title the label
	 * is just the url, and with neither it is empty. The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildTrackLabel(final AudioItem currentItem)
	{
		String trackLabel = "";
		if (currentItem != null)
		{
			final String title = currentItem.title;
			if (title != null && title.length() > 0)
			{
				final String artist = currentItem.artist;
				final String album = currentItem.album;
				final String date = currentItem.date;

				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasDate = (date != null && date.length() > 0);

				trackLabel = title;
				if (hasArtist || hasAlbum || hasDate)
				{
					trackLabel += " (";

					if (hasArtist)
					{
						trackLabel += artist;
						if (hasAlbum)
						{
							trackLabel += ", " + album;
						}

						if (hasDate)
						{
							// The item's date string is parsed and shown as a short date with
							// abbreviated month.
							final Date d = DateParser.parse(date);
							trackLabel += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						trackLabel += album;
						if (hasDate)
						{
							final Date d = DateParser.parse(date);
							trackLabel += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						final Date d = DateParser.parse(date);
						trackLabel += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					trackLabel += ")";
				}

				if (trackLabel.length() > 0)
				{
					trackLabel += " ";
				}
				trackLabel += currentItem.url;

			}
			else
			{
				// Without a title, only the url is used.
				final String url = currentItem.url;
				if (url != null && url.length() > 0)
				{
					trackLabel = currentItem.url;
				}
			}
		}

		// The label fills the listening_to format's argument, even when it is empty.
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Second step of setting a tone, after write-settings access is known. It records the request,
	 * then asks for storage permission with a rationale dialog when Android says one is due. If
	 * storage is already granted, it sets the tone now and clears the pending request. A
	 * permission answer comes back through onRequestPermissionsResult, which uses the stored track
	 * index.
	 */
	private void ensureStorageThenSetTone(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The dialog answers later, so it reads the stored request code
								// rather than a local.
								ActivityCompat.requestPermissions(Podcast37563.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Declining or dismissing drops the pending request so a later
								// result cannot act on it.
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				showPermissionDialog(message, buttonListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm tone types.
			switch (requestCode)
			{
				case REQUEST_CODE_WRITE_SETTINGS_RINGTONE:
				{
					setTrackAsTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION_SOUND:
				{
					setTrackAsTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_CODE_WRITE_SETTINGS_ALARM_SOUND:
				{
					setTrackAsTone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this podcast's saved JSON, passing maxAge as
	 * MAX_AGE_MILLISECS. The receiver's PLAYLIST_LOADED branch then reads the list from
	 * Podcast37563_PlaylistManager, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylist(final long maxAge)
	{
		final Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null, this, Podcast37563_PlaylistManager.class);
		intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILENAME", "Podcast37563_playlist.json");
		intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * One listener serves both OK and Cancel and tells them apart by button id. The cancel
	 * listener covers back-press and outside taps, so every way out of the dialog clears the
	 * pending request.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener)
	{
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Track-info dialog state. These fields are saved in onSaveInstanceState and read back in
	 * onCreate so the dialog reappears with its text and scroll offset after rotation.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private View trackInfoView;
	private Dialog trackInfoDialog;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose lookup is pending. It is non-null between the menu choice and showTrackInfo, and
	 * onPrepareDialog reads it to start the lookup.
	 */
	AudioItem gettingTrackInfoItem;
	InfoLoadTask trackInfoTask;
	/**
	 * URL of the last item whose lookup produced TrackInfo.empty(). A later live lookup for the
	 * same URL shows empty info without starting a task.
	 */
	volatile String lastBadHtml;

	/**
	 * Takes a lookup result. It clears the task references, then posts the dialog work to the
	 * handler so it runs on the UI thread. It fills the fields from the item and the result, drops
	 * the progress dialog and shows the track-info dialog, whose views onPrepareDialog fills.
	 */
	void showTrackInfo(final AudioItem infoItem, final TrackInfo parsedTrackInfo)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_FILE_INFO_DIALOG_ID);

					// The result is compared by reference with TrackInfo.empty(); a null or empty
					// result shows only the item's title and description.
					if (parsedTrackInfo != null && parsedTrackInfo != TrackInfo.empty())
					{
						final String lineBreak = System.getProperty("line.separator");

						// Example: title "Radio" and stream name "Live FM" give "Radio", a blank
						// line, then "Live FM". An empty stream name leaves the title alone.
						trackInfoTitle = (parsedTrackInfo.getStreamName().length() > 0) ? (infoItem.title + lineBreak + lineBreak + parsedTrackInfo.getStreamName()) : infoItem.title;
						// Five lines: online status, current and unique listeners, peak, maximum
						// and bitrate.
						trackInfoShoutcast = getString(parsedTrackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +

						getString(R.string.metadata_current_listeners, parsedTrackInfo.currentListeners, parsedTrackInfo.uniqueListeners) + lineBreak +

						getString(R.string.metadata_peak_listeners, parsedTrackInfo.peakListeners) + lineBreak +

						getString(R.string.metadata_max_listeners, parsedTrackInfo.maxListeners) + lineBreak +

						getString(R.string.metadata_bitrate, parsedTrackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = infoItem.title;
						trackInfoShoutcast = "";
					}
					// These three sections are blanked here, so onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = infoItem.description;
					// A new result opens at the top instead of at the previous dialog's scroll
					// offset.
					trackInfoScrollY = 0;

					// defer dialog preparation until onPrepareDialog() is called
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					// Recording the URL after an empty result makes isDifferentFromLastBad return
					// false for it next time.
					if (parsedTrackInfo == TrackInfo.empty()) lastBadHtml = infoItem.url;
				}
			});
		}
	}

	/**
	 * Blanks every track-info field before a lookup result fills them.
	 */
	void clearTrackInfo()
	{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/**
	 * New track info is shown from the top of the dialog.
	 */
	void refreshTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the views of an already created track-info dialog from the fields, as showing it does.
	 */
	void updateTrackInfoViews()
	{
		if (trackInfoDialog != null)
		{
			onPrepareDialog(TRACK_INFO_DIALOG_ID, trackInfoDialog);
		}
	}

	/**
	 * A null URL counts as not different, so a live item without a URL shows empty info without a
	 * lookup.
	 */
	private boolean isDifferentFromLastBad(final String url)
	{
		if (url == null)
		{
			return false;
		}
		else
		{
			return !url.equals(lastBadHtml);
		}
	}

	/**
	 * True only with a connected cache service and a non-empty name whose path, as given by the
	 * service, exists on disk.
	 */
	private boolean cachedFileExists(final String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private String statusText;

	/**
	 * Stores the text for onSaveInstanceState and shows it in the title view. The view is cached;
	 * playTrackAt and onStop reset it to null so the next call looks it up again.
	 */
	private void setStatusText(final String message)
	{
		statusText = message;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(message);
		}
	}

	/**
	 * First step of setting a tone on systems where canWriteSettings is false. OK opens the system
	 * write-settings screen for this package, and onActivityResult takes the result and goes on to
	 * the storage step.
	 */
	private void ensureWriteSettingsThenSetTone(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(final DialogInterface dialog, final int button)
			{
				Intent intent;
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:quran.tilawatequran.islamsobhimp3"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(final DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showPermissionDialog(message, buttonListener, cancelListener);
	}

	// copy updated playlist to the audio service
	private void updateServicePlaylist(final Playlist newPlaylist)
	{
		// Does nothing without a service or a list. If the service holds a list that neither is
		// the same list nor matches the new one, it returns and leaves that other list playing.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null)
			{
				Playlist.prepareCompare();
				if (!currentServicePlaylist.isSameList(playlist))
				{
					if (!currentServicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// The service's stored index is trusted only while the new list holds the item
					// the service is playing at that index. Otherwise the playing item is looked up
					// in the new list, first as an item and then by URL, so a reordered list keeps
					// the right track current. Example: the episode playing at index 4 moves to
					// index 5 after one episode is added at the top, and the lookup returns 5.
					int currentServicePlaylistTrackIndex = currentServicePlaylist.getCurrentIndex();
					if (currentServicePlaylistTrackIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(currentServicePlaylistTrackIndex), audioService.getCurrentItem()))
					{
						final AudioItem currentServiceTrackItem = audioService.getCurrentItem();
						if (currentServiceTrackItem != null)
						{
							currentServicePlaylistTrackIndex = newPlaylist.indexOf(currentServiceTrackItem);
							if (currentServicePlaylistTrackIndex == -1)
							{
								currentServicePlaylistTrackIndex = newPlaylist.indexOf(currentServiceTrackItem.url);
							}
						}
						else
						{
							currentServicePlaylistTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentServicePlaylistTrackIndex))
					{
						newPlaylist.setCurrentIndex(currentServicePlaylistTrackIndex);
					}
				}

				// The player's state is copied into the new list so rows and populateContextMenu
				// show it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service has no list yet, which makes the new list its first.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Moves the playlist's current index, then, if the adapter has that row and a service is
	 * known, hands the list to the service. It starts the play command with the track index and
	 * any saved position. Without an adapter item or a service only the index moves.
	 */
	private void playTrackAt(final int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem currentItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (currentItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUiAttached(true);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", trackIndex);

			if (audioCacheService != null)
			{
				final int startPosition = audioCacheService.getProgress(currentItem.url);
				// getProgress below 0 means no saved position, so playback starts from the
				// beginning; 0 and above are passed as SEEK_TO.
				if (startPosition >= 0)
				{
					intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.SEEK_TO", startPosition);
				}
			}

			startService(intent);

			// The title view is looked up again on the next setStatusText.
			trackTitleView = null;
			if (!audioServiceBound)
			{
				// The bind reuses the play intent. The request flag stops onStart from binding a
				// second time before the callback runs.
				audioServiceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order: storage mounted, a playlist, a valid index with an item, not a live
	 * stream, then a phone radio when the type is ringtone. Each failure shows its own toast. On
	 * success SetRingtoneService gets the item, the playlist folder and the tone type. Example: a
	 * device with no phone radio is refused a ringtone but may set a notification or alarm sound.
	 */
	private void setTrackAsTone(final int trackIndex, final int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (!item.streamType.isLive())
					{
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							final Intent intent = new Intent(Podcast37563.this, SetRingtoneService.class);
							intent.putExtra("quran.tilawatequran.islamsobhimp3.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("quran.tilawatequran.islamsobhimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("quran.tilawatequran.islamsobhimp3.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
	 * that the callers pass.
	 */
	private String getToneTypeName(final int type)
	{
		final int typeId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				typeId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(typeId);
	}

	private static String getEventName()
	{
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the list from the resource arrays through the playlist manager. It first installs a
	 * named, typed list with repeat OFF as the manager's current list, then sends the four array
	 * resource ids with save-after-expanding set. The spinner started here stops on
	 * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		final Intent intent;

		intent = new Intent(PLAYLIST_EXPAND_ACTION, null, getApplicationContext(), Podcast37563_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast37563/podcast_playlist_3";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "quran.tilawatequran.islamsobhimp3.Podcast37563_Episode";
		{
			// Built without withResources, unlike the direct build in onCreate.
			final Playlist preSetPlaylist = builder.build();
			Podcast37563_PlaylistManager.setCurrentPlaylist(preSetPlaylist);
		}

		intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37563_track_files);
		intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37563_track_titles);
		intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37563_track_descriptions);
		intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37563_track_types);
		intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILENAME", "Podcast37563_playlist.json");
		intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use with this activity as every listener; later calls swap in
	 * the current playlist. It then restores the saved scroll row and, if a service is known,
	 * handles the pending auto-play once.
	 */
	private void setupAdapter()
	{
		if (recyclerView != null)
		{
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null)
			{
				// The cache service may still be null here; the cache connection callback passes
				// it in later.
				final AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast37563);
				recyclerView.setAdapter(listAdapter);
			}
			else
			{
				final AudioListAdapter listAdapter = (AudioListAdapter) adapter;
				if (listAdapter != null)
				{
					listAdapter.setPlaylist(playlist);
					// Only a non-null controller is set, so a playlist reload does not detach a
					// connected cache. onStop detaches it.
					if (audioCacheService != null)
					{
						listAdapter.setCacheController(audioCacheService);
					}
				}
			}
			restoreScrollPosition();

			if (playlist != null && audioService != null)
			{
				if (autoPlayTrackIndex >= 0)
				{
					boolean serviceHasSamePlaylist = playlist.matches(audioService.getPlaylist());
					// Auto-play starts a track only when the service reports isStopped(), or when
					// it is paused on a different list. A paused track from this same list stays
					// paused. The request is cleared either way, so it fires at most once.
					if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist))
					{
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayFirstTrack = false;
				}
				else if (autoPlayFirstTrack)
				{
					boolean serviceHasSamePlaylist = playlist.matches(audioService.getPlaylist());
					// Same rule as the existing comment above: auto-play of the first track is
					// skipped while a track from this list is paused.
					if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist))
					{
						playTrackAt(0);
					}
					autoPlayFirstTrack = false;
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode;
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreScrollPosition()
	{
		// getPreferences opens a file private to this activity; the saved row defaults to 0.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int itemPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(itemPosition);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, under "listIndex", together with the
	 * playlist's playback state name and current track. commit writes synchronously. It runs from
	 * onPause and just before a refresh.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemPosition == RecyclerView.NO_POSITION)
			{
				itemPosition = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", itemPosition);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the player's list matches this playlist; the receivers and the prev and next
	 * buttons use it to decide whether to talk to the service.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android M the write-settings permission is granted at install, so only M and
		// later ask Settings.System.canWrite.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
		// phone.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Set in onCreateOptionsMenu when the refresh action is kept, otherwise null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
	 * spinner once the item is there, and the flag is saved across rotation.
	 */
	private boolean startProgressWhenReady;
	private boolean autoPlayFirstTrack;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise it records the request
	 * in startProgressWhenReady.
	 */
	private void startRefreshAnimation()
	{
		boolean needProgressMenuItem = false;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
		{
			needProgressMenuItem = true;
		}

		startProgressWhenReady = needProgressMenuItem;
	}

	/**
	 * Collapses the action view and drops any deferred request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Set from Playlist.isExpandable in onCreate and saved across rotation; onRestart and onStop
	 * use it to decide whether to reload or save through the manager.
	 */
	private boolean playlistIsExpandable;

	/**
	 * The intent names only the file, so the list is handed over first through setCurrentPlaylist.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent(PLAYLIST_SAVE_ACTION, null, this, Podcast37563_PlaylistManager.class);
		intent.putExtra("quran.tilawatequran.islamsobhimp3.PlaylistManager.extra.FILENAME", "Podcast37563_playlist.json");
		Podcast37563_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative indexes are ignored. The playlist is published to the manager so the episode screen
	 * can reach it. FLAG_ACTIVITY_CLEAR_TOP reuses an open episode screen, and AdLoader may run an
	 * interstitial before the start.
	 */
	@Override
	public final void openEpisode(final int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}

		final Intent intent = new Intent(this, Podcast37563_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);

		{
			Podcast37563_PlaylistManager.setCurrentPlaylist(playlist);
		}

		AdLoader.runWithInterstitial(this, new ActivityStarter(this, intent));
	}

	/**
	 * Entries depend on the cache and player state. Items not yet downloaded get download, cancel,
	 * stream, pause, stop and rewind entries as their status allows. Downloaded, local or
	 * non-cacheable items get play, pause, stop, rewind and delete. Without a connected cache
	 * service only the share entry can appear.
	 */
	@Override
	public final void populateContextMenu(final ContextMenu menu, final int trackIndex)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

		final AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null)
		{
			boolean isThisPlaylist = (audioService != null) && playlist.matches(audioService.getPlaylist());
			boolean isCurrentIndex = isThisPlaylist && playlist.isCurrentIndex(trackIndex);

			boolean isDownloaded;
			// An item that is not cacheable, is a local file, or is already in the cache counts as
			// downloaded. A null item also counts as downloaded, so the branch that reads item.url
			// unchecked is not entered.
			if (item != null && item.isCacheable() && !item.isLocalFile() && !audioCacheService.hasFile(item.url))
			{
				isDownloaded = false;
			}
			else
			{
				isDownloaded = true;
			}

			if (!isDownloaded)
			{
				if (downloadOptionsEnabled)
				{
					boolean isQueued = canQueue(item.url);
					if (isQueued)
					{
						// Download-and-play is left out while the item is streaming.
						if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(MENU_GROUP_ID_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(MENU_GROUP_ID_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}

				boolean isDownloading = getDownloading(item.url);
				if (isDownloading)
				{
					menu.add(MENU_GROUP_ID_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}

				boolean canStream = canStream(item.url);
				if (canStream)
				{
					menu.add(MENU_GROUP_ID_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
				}

				// Pause needs this track playing now; stop needs it playing or paused; rewind
				// needs a position past 0.
				if (isThisPlaylist && isCurrentIndex && audioService.isPlaying())
				{
					menu.add(MENU_GROUP_ID_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
				}

				if (isThisPlaylist && isCurrentIndex && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(MENU_GROUP_ID_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(MENU_GROUP_ID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// For a track that is not current, rewind appears only when the cache holds a
					// saved position past 0.
					if (audioCacheService.getProgress(item.url) > 0)
					{
						menu.add(MENU_GROUP_ID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
			}
			else
			{
				// Uses the state that updateServicePlaylist copied into the playlist rather than
				// asking the service.
				final AudioService.PlaybackState playbackState = playlist.playbackState;

				// Play is offered unless this exact track is the one playing.
				if (!isThisPlaylist || !isCurrentIndex || playbackState != AudioService.PlaybackState.Playing)
				{
					menu.add(MENU_GROUP_ID_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
				}

				if (isThisPlaylist && isCurrentIndex)
				{
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
					{
						menu.add(MENU_GROUP_ID_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
					}

					if (playbackState != AudioService.PlaybackState.Stopped)
					{
						menu.add(MENU_GROUP_ID_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(MENU_GROUP_ID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					if (audioCacheService.getProgress(item.url) > 0)
					{
						menu.add(MENU_GROUP_ID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}

				// Delete appears only when the cache really holds a file for the url.
				if (item != null && audioCacheService.hasFile(item.url))
				{
					menu.add(MENU_GROUP_ID_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled)
		{
			menu.add(MENU_GROUP_ID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * True only when the cache service reports DOWNLOADING for the url.
	 */
	private boolean getDownloading(String from)
	{
		boolean isDownloading = false;
		if (audioCacheService != null)
		{
			final CacheItem.CacheStatus status = audioCacheService.getStatus(from);
			isDownloading = (status == CacheItem.CacheStatus.DOWNLOADING);
		}
		return isDownloading;
	}

	/**
	 * False without a cache service. Otherwise it excludes QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING, so a PAUSED or STOPPED item can still be queued.
	 */
	private boolean canQueue(String from)
	{
		boolean isQueueable = false;
		if (audioCacheService != null)
		{
			final CacheItem.CacheStatus status = audioCacheService.getStatus(from);
			isQueueable = (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
		}
		return isQueueable;
	}

	/**
	 * Like canQueue, except that STREAMING, not QUEUED, rules out streaming; a queued item can
	 * still be streamed.
	 */
	private boolean canStream(String from)
	{
		boolean isStreamable = false;
		if (audioCacheService != null)
		{
			final CacheItem.CacheStatus status = audioCacheService.getStatus(from);
			isStreamable = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
		}
		return isStreamable;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast37563_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		final Resources r = getResources();
		// Parent class names come from the activity_000_classes string array.
		return r.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles only the write-settings screen. If access is now granted and a request is pending,
	 * it goes on to the storage step; if not, the pending request is dropped. Every result is also
	 * passed to super.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					ensureStorageThenSetTone(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Player buttons. Play hands the whole list to the service, starting from its current index or
	 * from 0 without a list. Prev and next use the service only when it plays this list; otherwise
	 * they move the playlist's cursor and redraw. Repeat goes OFF, then ONE_TRACK, then
	 * ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			final int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceSource.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// With no playlist, repeat counts as OFF, so the first tap asks for ONE_TRACK.
				final Playlist.RepeatMode currentRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentRepeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name under "REPEAT_MODE"
	 * in the shared preferences file named after SoundBoardActivity. The toast appears only for a
	 * non-empty message, and the options-menu callers pass null.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, final String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newRepeatMode;
		}
		final String repeatModePreferenceName = "REPEAT_MODE";
		SharedPreferences preferences = getSharedPreferences("quran.tilawatequran.islamsobhimp3.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(repeatModePreferenceName, newRepeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toastMessage != null && toastMessage.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id is the track index given to menu.add; -1 and unknown groups go to super, and
		// handled items return true.
		final int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			final int groupId = item.getGroupId();
			switch (groupId)
			{
				case MENU_GROUP_ID_RINGTONE:
				{
					// Tone entries run the permission chain: write-settings access first when it
					// is missing, then storage permission, then setTrackAsTone.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							ensureStorageThenSetTone(REQUEST_CODE_WRITE_SETTINGS_RINGTONE, trackIndex);
						}
						else
						{
							ensureWriteSettingsThenSetTone(REQUEST_CODE_WRITE_SETTINGS_RINGTONE, trackIndex);
						}
					}
					break;
				}

				case MENU_GROUP_ID_NOTIFICATION_SOUND:
				{
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							ensureStorageThenSetTone(REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION_SOUND, trackIndex);
						}
						else
						{
							ensureWriteSettingsThenSetTone(REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION_SOUND, trackIndex);
						}
					}
					break;
				}

				case MENU_GROUP_ID_ALARM_SOUND:
				{
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							ensureStorageThenSetTone(REQUEST_CODE_WRITE_SETTINGS_ALARM_SOUND, trackIndex);
						}
						else
						{
							ensureWriteSettingsThenSetTone(REQUEST_CODE_WRITE_SETTINGS_ALARM_SOUND, trackIndex);
						}
					}
					break;
				}

				case MENU_GROUP_ID_SHARE:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						String trackLabel = null;
						if (playlist != null)
						{
							final AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null)
							{
								// The share text is the track label; if that were empty, the theme
								// title wrapped in listening_to is used instead.
								trackLabel = buildTrackLabel(trackItem);
								if (trackLabel.length() == 0)
								{
									trackLabel = getString(R.string.listening_to, ActivityHelper.getThemeTitle(this, themeIndex));
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}

				case MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.streamType.isLive())
						{
							// A fresh request code keeps this download's play PendingIntent
							// separate from those of other tracks.
							final int requestCode = NotificationIds.next();
							PendingIntent autoPlayPendingIntent = getPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
							if (autoPlayPendingIntent != null)
							{
								// With a connected cache service the download is requested
								// directly. Before the bind completes, a DOWNLOAD intent with the
								// same url and auto-play PendingIntent starts the service instead.
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(trackItem.url, false, true, autoPlayPendingIntent);
								}
								else
								{
									final Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", trackItem.url);
									intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", true);
									intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case MENU_GROUP_ID_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.streamType.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(trackItem.url, false);
							}
							else
							{
								final Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", trackItem.url);
								intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case MENU_GROUP_ID_CANCEL_DOWNLOAD:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null)
						{
							audioCacheService.cancelDownload(trackItem.url);
						}
					}
					break;
				}

				case MENU_GROUP_ID_STREAM:
				// Stream and play share playTrackAt.
				case MENU_GROUP_ID_PLAY:
				{
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_GROUP_ID_PAUSE:
				{
					Intent intent = null;
					// Pause and stop act only when this row is the current item of the list the
					// service plays; otherwise nothing is sent.
					boolean isPlayingThisTrack = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					if (isPlayingThisTrack)
					{
						audioService.playerType = 2;
						audioService.setUiAttached(true);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
					if (intent != null)
					{
						startService(intent);
					}
					break;
				}

				case MENU_GROUP_ID_STOP:
				{
					Intent intent = null;
					boolean isPlayingThisTrack = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					if (isPlayingThisTrack)
					{
						audioService.playerType = 2;
						audioService.setUiAttached(true);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
					if (intent != null)
					{
						startService(intent);
					}
					break;
				}

				case MENU_GROUP_ID_REWIND:
				{
					// For the playing track it seeks the player to 0 and clears the saved
					// position. For any other track it clears only the saved position, which needs
					// the cache service. The list redraws so progress marks update.
					boolean clearPosition = false;
					if (audioService != null && playlist != null)
					{
						boolean isPlayingThisTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
						if (isPlayingThisTrack)
						{
							audioService.playerType = 2;
							audioService.setUiAttached(true);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							}
							clearPosition = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
								clearPosition = true;
							}
						}
						if (clearPosition)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case MENU_GROUP_ID_DELETE:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null)
						{
							// The direct call needs a bound service; otherwise a DELETE intent
							// reaches the cache service. Either way, the DELETED broadcast
							// triggers the toast in AudioCacheServiceReceiver.
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(trackItem.url);
							}
							else
							{
								final Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", trackItem.url);
								startService(intent);
							}
						}
					}
					break;
				}

				case MENU_GROUP_ID_FILE_INFO:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null)
						{
							// Only the item is stored here; onPrepareDialog for the progress
							// dialog starts the lookup.
							gettingTrackInfoItem = trackItem;
							showDialog(GETTING_FILE_INFO_DIALOG_ID);
						}
					}
					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the list view and restores the dialog and refresh state from the bundle. If the
	 * manager is not already loading, an expandable podcast loads its saved JSON and a fixed one
	 * builds its list from the resource arrays at once. If the manager is mid-load, the playlist
	 * arrives later by broadcast and only the flags and spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37563_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
		{
			themeIndex = ActivityHelper.getThemeIndex(this);
		}

		boolean restoredShowingFileInfo = false;

		if (savedInstanceState != null)
		{
			// Showing the dialog and having a lookup pending both count as restoring the
			// track-info dialog.
			restoredShowingFileInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_FILE_INFO_ITEM_KEY);
			if (gettingTrackInfoItem != null)
			{
				restoredShowingFileInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null)
		{
			// Auto-play index for setupAdapter or onServiceConnected; -1 when the intent asks for
			// none.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirstTrack = false;

		if (!Podcast37563_PlaylistManager.isLoading(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast37563_track_types, R.array.Podcast37563_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is 0 when a
				// track-info dialog is being restored.
				loadPlaylist(showingTrackInfo || restoredShowingFileInfo ? 0 : 24 * 60 * 60 * 1000L);
			}
			else
			{
				{
					Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
					builder.name = "Podcast37563/podcast_playlist_3";
					builder = builder.withResources(this, R.array.Podcast37563_track_files, R.array.Podcast37563_track_titles, R.array.Podcast37563_track_descriptions, R.array.Podcast37563_track_types);
					builder.type = Playlist.PlaylistType.MANUAL;
					builder.shuffleMode = getShuffleMode();
					builder.repeatMode = Playlist.RepeatMode.OFF;
					builder.activityClassName = "quran.tilawatequran.islamsobhimp3.Podcast37563_Episode";
					playlist = builder.build();
				}

				setupAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start the flags come from the resources; after rotation they were
				// restored from the bundle above.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast37563_track_types, R.array.Podcast37563_track_files);
			}
			if (Podcast37563_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK or cancel clears showingTrackInfo. The progress dialog's cancel
	 * stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId)
	{
		final Dialog dialog;
		switch (dialogId)
		{
			case TRACK_INFO_DIALOG_ID:
			{
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						showingTrackInfo = false;
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = trackInfoDialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, buttonListener).setOnCancelListener(cancelListener).create();
				break;
			}

			case GETTING_FILE_INFO_DIALOG_ID:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// removeDialog discards the cached progress dialog so the next file-info
						// request builds a new one and onPrepareDialog runs again.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(GETTING_FILE_INFO_DIALOG_ID);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(dialogId);
			}
		}
		return dialog;
	}

	/**
	 * Share stays only when shareMenuVisible, and refresh only when needRefreshAction. A spinner
	 * requested before the menu existed starts once refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so its result does not arrive after the activity is gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the player's now-playing title, unless it equals the no_track text, followed
	 * by the url of the player's current item. Otherwise it uses the label of the playlist's
	 * current item, and finally the theme title. Example: title "Ep 2", url "u" gives
	 * listening_to("Ep 2") + " u".
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{

					final String nowPlayingText = audioService.getNowPlayingTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0)
					{
						if (!nowPlayingText.equals(getString(R.string.no_track)))
						{
							shareText = getString(R.string.listening_to, nowPlayingText);
						}
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, ActivityHelper.getThemeTitle(this, themeIndex));
				}
				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			// These items leave handled false, so super receives them.
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
			{
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat items need a loaded playlist and change the mode without a toast.
				if (playlist == null)
				{
					break;
				}
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist == null)
				{
					break;
				}
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist == null)
				{
					break;
				}
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll row is saved before expanding so setupAdapter returns to it when the
				// rebuilt list arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				boolean playlistHasCurrentTrack = false;
				// Same test as onPrepareOptionsMenu: the service must play this list and the list
				// must have a current index, otherwise a toast appears.
				if (playlist != null && audioService != null)
				{
					boolean playlistIsInService = playlist.matches(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (playlistIsInService && currentIndex != -1)
					{
						playlistHasCurrentTrack = true;
						final Intent intent = new Intent(this, Podcast37563_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);

						{
							Podcast37563_PlaylistManager.setCurrentPlaylist(playlist);
						}
						startActivity(intent);
					}
				}
				if (!playlistHasCurrentTrack)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}

			case R.id.preferences:
			{
				{
					final Intent intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the screen saves the scroll row and the playback state.
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * For the track-info dialog, each of the five sections shows its heading, divider and text
	 * when its field is non-empty and hides all three otherwise. For the progress dialog it picks
	 * and starts the lookup task for gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		String title;
		if (dialogId == TRACK_INFO_DIALOG_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				{
					final TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title = trackInfoTitle;
						}
						else
						{
							title = getString(R.string.track_has_no_title);
						}
						text.setText(title);
					}
				}
				{
					final View heading = trackInfoView.findViewById(R.id.artist_heading);
					final View line = trackInfoView.findViewById(R.id.artist_line);
					final TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
				{
					final View heading = trackInfoView.findViewById(R.id.album_heading);
					final View line = trackInfoView.findViewById(R.id.album_line);
					final TextView text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
				{
					final View heading = trackInfoView.findViewById(R.id.year_heading);
					final View line = trackInfoView.findViewById(R.id.year_line);
					final TextView text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
				{
					final View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View line = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
				{
					final View heading = trackInfoView.findViewById(R.id.description_heading);
					final View line = trackInfoView.findViewById(R.id.description_line);
					final TextView text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll offset applies after the new text is laid
								// out.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}

						return;
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (dialogId == GETTING_FILE_INFO_DIALOG_ID)
		{
			final AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				if (item.streamType.isLive())
				{
					// Example: a live URL whose last lookup came back empty shows empty info at
					// once instead of querying again.
					if (isDifferentFromLastBad(item.url))
					{
						gettingTrackInfoItem = item;
						final FileInfoListener callback = new FileInfoListener()
						{
							@Override
							public void onTrackInfoAvailable(final TrackInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						final PlaylistInfoTask playlistInfoTask = new PlaylistInfoTask(callback);
						trackInfoTask = playlistInfoTask;
						playlistInfoTask.execute(new String[] { item.url });
					}
					else
					{
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;
					final FileInfoListener callback = new FileInfoListener()
					{
						@Override
						public void onTrackInfoAvailable(final TrackInfo info)
						{
							showTrackInfo(item, info);
						}
					};

					if (item.isAsset())
					{
						final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try
						{
							String path = item.url;
							final String audioFolder = playlist.folder;
							// Asset paths get the playlist folder in front: folder "audio" and url
							// "a.mp3" open "audio/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder))
							{
								path = audioFolder + "/" + path;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the pending state is cleared and
							// empty info is shown on the UI thread.
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(GETTING_FILE_INFO_DIALOG_ID);
										showTrackInfo(item, TrackInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { item.url });
					}
				}
			}
			else
			{
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed in a posted runnable, after the current showDialog call returns.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(GETTING_FILE_INFO_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// The go-to-current-track item is visible only while the service plays this list and the
		// list has a current index.
		final MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackMenuItem != null)
		{
			boolean playlistHasCurrentTrack = false;
			if (playlist != null && audioService != null)
			{
				boolean playlistIsInService = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (playlistIsInService && currentIndex != -1)
				{
					playlistHasCurrentTrack = true;
				}
			}

			gotoCurrentTrackMenuItem.setVisible(playlistHasCurrentTrack);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// The answer applies to the stored track index. The pending request is cleared afterwards
		// for every code, including codes passed to super.
		switch (requestCode)
		{

			case REQUEST_CODE_WRITE_SETTINGS_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsTone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsTone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_CODE_WRITE_SETTINGS_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsTone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable podcasts, a return to the screen refreshes the ad and syncs with the
		// manager's status: EXPANDED re-expands and SAVED reloads with a one-day age limit.
		if (playlistIsExpandable)
		{
			AdLoader.refresh();

			{
				final PlaylistStatus playlistStatus = Podcast37563_PlaylistManager.getStatus(this);
				if (playlistStatus == PlaylistStatus.EXPANDED)
				{
					expandPlaylist();
				}
				else if (playlistStatus == PlaylistStatus.SAVED)
				{
					loadPlaylist(24 * 60 * 60 * 1000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is keeping this instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here match those onCreate reads. The scroll offset is read from the live
	 * dialog view so rotation keeps the reading position.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (gettingTrackInfoItem != null)
		{
			bundle.putParcelable(GETTING_FILE_INFO_ITEM_KEY, gettingTrackInfoItem);
		}
		bundle.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the player unless a bind is done or pending. The cache service is started as well as
	 * bound, since a started service keeps running after unbind until it is stopped. If the cache
	 * is still connected, its files are reopened. Each receiver is registered only when its field
	 * is null, and onStop nulls them for the next start.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBindRequested)
		{
			audioServiceBindRequested = true;
			final Intent audioIntent = new Intent("quran.tilawatequran.islamsobhimp3.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceConnected && !cacheServiceStarted)
		{
			cacheServiceStarted = true;
			final Intent cacheIntent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceConnected && audioCacheService != null)
		{
			audioCacheService.setCurrentFileName("audio_cache.dat");
			audioCacheService.openFile("Podcast37563_cache.dat");
		}

		if (audioCacheReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DELETED");
			filter.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.LOADED");
			filter.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("quran.tilawatequran.islamsobhimp3.broadcast.STATE_CHANGED");
			filter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.POSITION_CHANGED");
			filter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.TRACK_CHANGED");
			filter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("quran.tilawatequran.islamsobhimp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quran.tilawatequran.islamsobhimp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quran.tilawatequran.islamsobhimp3.Podcast37563.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart in order: save the expandable playlist unless a save is running, cancel the
	 * sync, unbind the player, detach the adapter's cache, ask the cache to save, unbind the
	 * cache, unregister every receiver, drop cached views and stop the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistIsExpandable)
		{
			if (!Podcast37563_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound || audioServiceBindRequested)
		{
			// unbindService does not call onServiceDisconnected, so the flags are reset here.
			// A bind still waiting for its callback is released too. Clearing the request flag
			// lets onStart bind again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		{
			final AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.setCacheController(null);
			}
		}

		{
			// The save request runs while the cache reference is still held; it is nulled just
			// below.
			AudioCacheService.requestSaveIfChanged(this, audioCacheService);

			if (cacheServiceConnected || cacheServiceStarted)
			{
				unbindService(cacheServiceConnection);
				cacheServiceConnected = false;
				cacheServiceStarted = false;
				audioCacheService = null;
			}
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int flags)
	{
		// A swatch of -1 is ignored and keeps the previous colour.
		if (swatch != -1)
		{
			toolbarSwatch = swatch;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Inflates the list, player and ad layout shared by audio screens.
		this.setContentView(R.layout.audio_main);
	}

	// Brings the cache status of each playlist item in line with the files on storage and the player state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected final Boolean doInBackground(final Void... notUsed)
		{
			// The services are read once: onStop and onDestroy null the fields on the main thread
			// while a task may still be running.
			final AudioCacheService audioCacheService = Podcast37563.this.audioCacheService;
			final AudioService audioService = Podcast37563.this.audioService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null)
			{
				// Storage and network readiness are checked once per pass and applied to every
				// item.
				final boolean storageReady = StorageChecker.isStorageReady();
				final boolean networkReady = StorageChecker.isNetworkReady();

				if (audioService != null)
				{
					final boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for its
					// item so no row matches.
					final AudioItem playingServiceItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int numItems = playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							final String url = item.url;
							final boolean isServiceItem = item.matches(playingServiceItem);

							if (audioCacheService.isCached(url))
							{
								final CacheItem cacheItem = audioCacheService.getCacheItem(url);

								// A downloaded flag whose file is gone, or whose storage is not
								// ready, is cleared. An item marked DOWNLOADED without the flag
								// gets the flag if its file exists, otherwise its status is reset
								// to NONE.
								if (cacheItem.downloaded)
								{
									if (!(storageReady && cachedFileExists(cacheItem.fileName)))
									{
										audioCacheService.setFileFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (storageReady && cachedFileExists(cacheItem.fileName))
									{
										audioCacheService.setFileFlag(url, true);
									}
									else
									{
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}

								final CacheItem.CacheStatus itemStatus = cacheItem.status;
								// Queued downloads are resumed when the network is ready, but only
								// for cacheable, non-live items.
								if (networkReady && itemStatus == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isCacheable() && !item.streamType.isLive())
									{
										audioCacheService.downloadFile(item.url, false);
									}
								}
								else if (itemStatus == CacheItem.CacheStatus.PLAYING || itemStatus == CacheItem.CacheStatus.STREAMING)
								{
									// A PLAYING or STREAMING mark left on a row that is not the
									// service's item becomes STOPPED.
									if (!isThisPlaylist || !isServiceItem)
									{
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							// The service's own item takes its status from the player: STREAMING
							// or PLAYING while playing, PAUSED while paused.
							if (isThisPlaylist && isServiceItem)
							{
								if (audioService.isPlaying())
								{
									audioCacheService.setStatus(url, audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the file checks run, so playback marks are left
					// unchanged.
					final int numItems = playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							final String url = item.url;

							if (audioCacheService.isCached(url))
							{
								final CacheItem cacheItem = audioCacheService.getCacheItem(url);

								if (cacheItem.downloaded)
								{
									if (storageReady && cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									audioCacheService.setFileFlag(url, false);
									changed = true;
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}
									if (storageReady && cachedFileExists(cacheItem.fileName))
									{
										audioCacheService.setFileFlag(url, true);
									}
									else
									{
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Boolean changed)
		{
			// Rows redraw only when something changed and the task was not cancelled by onStop.
			if (!isCancelled() && changed.booleanValue() && recyclerView != null)
			{
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private CacheSyncTask cacheSyncTask;

	/**
	 * Bundle keys for the pending lookup item and the last URL whose lookup came back empty.
	 */
	private static final String GETTING_FILE_INFO_ITEM_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	/**
	 * Playlist manager actions for load, save and expand, built on PACKAGE_PREFIX.
	 */
	private static final String PLAYLIST_LOAD_ACTION = PACKAGE_PREFIX + "PlaylistManager.action.LOAD";
	private static final String PLAYLIST_SAVE_ACTION = PACKAGE_PREFIX + "PlaylistManager.action.SAVE";
	private static final String PLAYLIST_EXPAND_ACTION = PACKAGE_PREFIX + "PlaylistManager.action.EXPAND";
}
