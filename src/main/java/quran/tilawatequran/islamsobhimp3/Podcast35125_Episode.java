package quran.tilawatequran.islamsobhimp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import quran.tilawatequran.islamsobhimp3.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for one podcast episode. It binds to the audio and cache services, mirrors their
 * broadcasts into the controls, and offers play, stream, download and delete actions.
 */
public class Podcast35125_Episode extends AndromoActivity {

	// Context menu item ids
	private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	// Feature flags
	private static boolean offlineEnabled;
	private boolean shareEnabled = false;

	/** Checks whether there is a parent activity to navigate up to */
	private static AndromoActivity.ParentReachChecker parentReachChecker = new AndromoActivity.ParentReachChecker();

	/**
	 * Get the seek bar
	 * 
	 * @return seek bar
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// Track state
	private Playlist playlist;
	private int trackIndex = -1;
	int activityId = -1;

	// Lifecycle flags
	private boolean audioBindPending;

	/** The currently attached audio service */
	private AudioService audioService;

	private LocalBroadcastManager broadcastManager;

	// Functionality flags
	private PlaybackSource playbackSource = PlaybackSource.STREAM;

	/** Handler for delayed UI updates */
	private final Handler handler = new Handler();
	private int toolbarColor;
	private int toolbarIconColor = 0xDFFFFFFF;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	//
	// UI listeners
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Menu items
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Handles clicks on the play button.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			playTrack(playbackSource);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handles clicks on the pause button.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			pausePlayback();
		}
	}

	/**
	 * Pause playback
	 */
	private void pausePlayback() {
		// Pausing applies only when the service is on this track. The cache records PAUSED before
		// the service is told.
		if (isCurrentTrackPlaying()) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
			}
			final Intent intent = new Intent(
					"quran.tilawatequran.islamsobhimp3.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Add a context menu item if it doesn't already exist in the menu
	 * 
	 * @param menu
	 *            context menu
	 * @param id
	 *            menu id
	 * @param title
	 *            message string resource
	 */
	private static void addMenuItem(final ContextMenu menu, final int id,
			final int title) {
		// Keeps an id from being added twice if several branches offer the same action.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * Sets the activity as a detail activity.
	 * 
	 * @return true
	 */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Displays an action bar.
	 * 
	 * @return true if we should show the toolbar, false to hide it
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Sets the content view
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Don't use a custom window color
	 * 
	 * @return false
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Return the string to use as the activity type for analytics
	 * 
	 * @return The string that represents the activity's type in analytics
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Return the string to use as the title for analytics
	 * 
	 * @return The string that represents the activity's title in analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast35125_activity_title);
	}

	/**
	 * Save application state
	 * 
	 * @param outState
	 *            Source bundle
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}

	/**
	 * Load activity state.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get a broadcast manager instance for use in onStart/onStop()
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast35125_activity_title);

		// The playback controls are inflated into a stub. If inflation returns null, the stub is
		// hidden.
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);

			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);

			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Find out what activity we're running as
		if (activityId == -1) {
			activityId = ActivityHelper.getActivityIndex(this,
					"quran.tilawatequran.islamsobhimp3.Podcast35125");
		}
		// Restore state if necessary
		if (savedInstanceState != null) {
			// onSaveInstanceState() always writes "Track", so a restored bundle carries the last
			// loaded index, or -1.
			trackIndex = savedInstanceState.getInt("Track");

			// Reinit UI.
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Load track number from intent
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast35125_PlaylistManager.getCurrentPlaylist();

				loadTrack(index);
			}
		}

		// Set up ads
		AdLoader.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys on this screen adjust music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyToolbarColor(-1);
	}

	/**
	 * Show delayed ads
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Shut down
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reinit with new intent
	 * 
	 * @param intent
	 *            New intent
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);

			final Playlist newPlaylist = Podcast35125_PlaylistManager.getCurrentPlaylist();
			// Keep the current playlist if the manager has none.
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			final int index = intent.getIntExtra("TRACK_INDEX", -1);
			// -1 means the intent names no track, so the loaded one stays.
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	/**
	 * Resume
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Init service connection, start broadcast receiver, assign track
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast35125_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// Attempt to load the current track index
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				// Load track from intent
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// Load preferences
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);

		// Connect to service
		if (!audioServiceBound && !audioBindPending) {
			audioBindPending = true;
			final Intent intent = new Intent(
					"quran.tilawatequran.islamsobhimp3.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// Player type 2 marks requests from this episode screen. The receiver and the
			// connection callback compare against the same value.
			intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindPending) {
			cacheBindPending = true;
			final Intent intent = new Intent(
					"quran.tilawatequran.islamsobhimp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			// Start the cache service before binding so it keeps running after onStop() unbinds.
			startService(intent);

			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setCurrentFileName("audio_cache.dat");
			audioCacheService.openFile("Podcast35125_cache.dat");
		}

		// Create receivers, if necessary
		if (audioReceiver == null) {
			// Create and register an intent receiver to handle events from the
			// audio service
			final IntentFilter audioFilter = new IntentFilter(
					"quran.tilawatequran.islamsobhimp3.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("quran.tilawatequran.islamsobhimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.POSITION_CHANGED");
			audioFilter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.TRACK_CHANGED");
			audioFilter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (downloaderReceiver == null) {
			final IntentFilter receiverFilter = new IntentFilter(
					"quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter
					.addAction("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.PROGRESS");
			receiverFilter
					.addAction("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.CANCELLED");
			receiverFilter
					.addAction("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.ERROR");

			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager
						.registerReceiver(downloaderReceiver, receiverFilter);
			}
		}
		if (cacheReceiver == null) {
			final IntentFilter receiverFilter = new IntentFilter(
					"quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADED");
			receiverFilter
					.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.LOADED");
			receiverFilter
					.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADING");
			receiverFilter
					.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.STATUS_CHANGE");
			receiverFilter
					.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			receiverFilter
					.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DELETED");
			receiverFilter
					.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.CANCELLED");
			receiverFilter
					.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ERROR");

			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, receiverFilter);
			}
		}

		// Sync up with the audio service
		updateSeekBar();

	}

	/**
	 * Clear cached data
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the cache before unbinding, while audioCacheService still refers to the service.
		AudioCacheService.requestSaveIfChanged(this, audioCacheService);

		// Detach from service
		if (audioServiceBound || audioBindPending) {
			// Reset both flags so the next onStart() binds again.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		// Clean up receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Drop cached views so they are looked up again after the activity restarts.
		// updateSeekBar() re-finds the seek bar unconditionally.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Set up the overflow menu
	 * 
	 * @param menu
	 *            menu
	 * @return true on success
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu
				.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Set the default icon for the share button
				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(quran.tilawatequran.islamsobhimp3.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Inflate and handle overflow menu item clicks
	 * 
	 * @param item
	 *            Item
	 * @return true if handled
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.download: {
			// When the cache service is not bound, the same request is sent as a service intent
			// instead.
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFileUrl(), false);
			} else {
				final Intent intent = new Intent(
						"quran.tilawatequran.islamsobhimp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI",
						getCurrentFileUrl());
				intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		case R.id.cancel_download: {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		}
		case R.id.delete: {
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFileUrl());
			} else {
				final Intent intent = new Intent(
						"quran.tilawatequran.islamsobhimp3.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI",
						getCurrentFileUrl());
				startService(intent);
			}
			return true;
		}
		case R.id.stop: {
			if (isPlayingPlaylist()) {
				startService(new Intent(
						"quran.tilawatequran.islamsobhimp3.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class));
			}
			return true;
		}
		case R.id.share: {
			String content = "";
			final String episodeTitle = getTitle().toString();
			if (playlist != null) {
				final AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					content = track.title;
					// Add artist and album, if available
					boolean showArtist = false;
					boolean showAlbum = false;
					boolean showDate = false;
					final String artist = track.artist;
					if (artist != null && artist.length() > 0) {
						showArtist = true;
					}
					final String album = track.album;
					if (album != null && album.length() > 0) {
						showAlbum = true;
					}
					final String date = track.date;
					if (date != null && date.length() > 0) {
						showDate = true;
					}
					// Builds "Title (Artist, Album, date) url". Each part is added only when
					// non-empty, and a date that cannot be parsed is left out. An example is
					// "Title (Artist, Album) url".
					if (showArtist || showAlbum || showDate) {
						content += " (";
						if (showArtist) {
							content += artist;
							if (showAlbum) {
								content += ", " + album;
							}
							if (showDate) {
								final Date playdate = DateParser
										.parse(date);
								if (playdate != null) {
									content += ", "
											+ DateUtils.formatDateTime(this,
													playdate.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (showAlbum) {
							content += album;
							if (showDate) {
								final Date playdate = DateParser
										.parse(date);
								if (playdate != null) {
									content += ", "
											+ DateUtils.formatDateTime(this,
													playdate.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (showDate) {
							final Date playdate = DateParser
									.parse(date);
							if (playdate != null) {
								content += DateUtils.formatDateTime(this,
										playdate.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						content += ")";
					}
					content += " ";
					content += track.url;
				}
			} else {
				// Without a playlist, only the screen title is shared.
				content = episodeTitle;
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.listening_to, content));
			startActivity(shareIntent);

			return true;
		}
		case R.id.rewind: {
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem current = playlist.getCurrentItem();
					if (current != null) {
						audioCacheService.setProgress(current.url, 0);
					}
				}
				// Move the seek bar only if the service is on this track. Otherwise the bar shows
				// another track's position.
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		case R.id.goto_current_track: {
			if (playlist != null) {
				final int index = playlist.getCurrentIndex();
				if (index != -1) {
					loadTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return true;
		}
		// Launch the Preferences screen when that menu item is selected
		case R.id.preferences: {
			final Intent preferencesActivity = new Intent(this,
					PodcastPreferences.class);
			startActivity(preferencesActivity);
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Set up context menus
	 * 
	 * @param menu
	 *            menu
	 * @param v
	 *            view
	 * @param menuInfo
	 *            info
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			final AudioItem track = playlist.getItem(trackIndex);

			// A remote file that is not cached gets download, cancel and stream choices. Anything
			// else gets play, pause and stop.
			if (track != null && track.isRemote()
					&& !audioCacheService.hasFile(getCurrentFileUrl())) {
				// This is a remote file with no data available
				if (offlineEnabled
						&& canDownload(getCurrentFileUrl())) {
					addMenuItem(
							menu,
							CONTEXT_MENU_DOWNLOAD_PLAY,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}

				boolean streamOK = false;
				final CacheStatus status = getCacheStatus(getCurrentFileUrl());
				// Offer streaming only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				if (status != CacheStatus.STREAMING
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING
						&& status != CacheStatus.PAUSED) {
					streamOK = true;
				}
				if (streamOK) {
					addMenuItem(menu, CONTEXT_MENU_STREAM,
							R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					// Pause
					addMenuItem(menu, CONTEXT_MENU_PAUSE,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					// Stop
					addMenuItem(menu, CONTEXT_MENU_STOP,
							R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					// Play
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_PLAY,
								R.string.audio_context_menu_play);
					}
				} else {
					// Play
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_PLAY,
								R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						// Pause
						addMenuItem(menu, CONTEXT_MENU_PAUSE,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						// Stop
						addMenuItem(menu, CONTEXT_MENU_STOP,
								R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only once the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				// Rewind (to beginning)
				addMenuItem(menu, CONTEXT_MENU_REWIND,
						R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.hasFile(getCurrentFileUrl())) {
				// Delete file
				addMenuItem(menu, CONTEXT_MENU_DELETE,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Handle context menu item clicks
	 * 
	 * @param item
	 *            Menu item
	 * @return true on success
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// Play
		case CONTEXT_MENU_PLAY: {
			playTrack(playbackSource);
			getActivityTitleForAnalytics();
			return true;
		}
		// Stream
		case CONTEXT_MENU_STREAM: {
			playTrack(PlaybackSource.STREAM);
			getActivityTitleForAnalytics();
			return true;
		}
		// Pause
		case CONTEXT_MENU_PAUSE: {
			pausePlayback();
			return true;
		}
		// Stop
		case CONTEXT_MENU_STOP: {
			if (isPlayingPlaylist()) {
				intent = new Intent(
						"quran.tilawatequran.islamsobhimp3.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}
		// Rewind (back to beginning)
		case CONTEXT_MENU_REWIND: {
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem current = playlist.getCurrentItem();
					if (current != null) {
						audioCacheService.setProgress(current.url, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		case CONTEXT_MENU_DOWNLOAD: {
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFileUrl(), false);
			} else {
				intent = new Intent(
						"quran.tilawatequran.islamsobhimp3.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI",
						getCurrentFileUrl());
				intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		case CONTEXT_MENU_DOWNLOAD_PLAY: {
			if (playlist != null) {
				final AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					// Create pending intent for playback
					final int intentId = NotificationIds.next();
					final PendingIntent pendingIntent = Podcast35125
							.createPlayPendingIntent(this, playlist,
									trackIndex, track.title,
									intentId);
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentFileUrl(), false, true,
								pendingIntent);
					} else {
						intent = new Intent(
								"quran.tilawatequran.islamsobhimp3.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI",
								getCurrentFileUrl());
						intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", true);
						intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY_INTENT",
								pendingIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;
		}
		case CONTEXT_MENU_CANCEL_DOWNLOAD: {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		}
		case CONTEXT_MENU_DELETE: {
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFileUrl());
			} else {
				intent = new Intent(
						"quran.tilawatequran.islamsobhimp3.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI",
						getCurrentFileUrl());
				startService(intent);
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Prepare menu
	 * 
	 * @param menu
	 *            menu
	 * @return true on success
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				// "Go to current track" appears only when the service holds this playlist and its
				// current track differs from the one shown.
				final boolean active = playlist.matches(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(active && currentTrack != -1
						&& currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (offlineEnabled && audioCacheService != null && playlist != null) {
			final String url = getCurrentFileUrl();
			final AudioItem track = playlist.getItem(trackIndex);

			boolean allowOffline = false;
			// "allowOffline" here means remote and not yet cached, which is the only case where
			// download items apply.
			if (track != null && track.isRemote()
					&& !audioCacheService.hasFile(url)) {
				allowOffline = true;
			}

			if (downloadItem != null) {
				downloadItem.setVisible(allowOffline && canDownload(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(allowOffline
						&& isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.hasFile(getCurrentFileUrl()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Restore application state.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Go up.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * Check whether there exists a parent class to go 'up' to.
	 * 
	 * @return 'true' if there is a parent class; 'false' otherwise.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentReachChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch,
			final int textColor) {
		// A pure white swatch is ignored and the backgrounds keep their colour.
		if (swatch != 0xffffffff) {
			toolbarColor = swatch;

			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * Apply a new text color
	 * 
	 * @param color
	 *            new color
	 */
	private void applyToolbarColor(final int color) {
		// -1 and 0xffffffff are the same int. onCreate() passes -1 so the colour is read from the
		// toolbar theme, and 0xDFFFFFFF is kept if no theme is set.
		if (color == 0xffffffff) {
			// Try to load the color from the theme
			final int themeId = ThemeResolver.getResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarIconColor = ThemeResolver.getContrastColor(ThemeResolver
						.getToolbarColor(this, themeId));
			}
		} else {
			toolbarIconColor = color;
		}

		// Update our colors
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarIconColor);
		}

		final TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(toolbarIconColor);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarIconColor);
		}

		final TextView track = (TextView) findViewById(R.id.track_text);
		if (track != null) {
			track.setTextColor(toolbarIconColor);
		}
		final TextView date = (TextView) findViewById(R.id.date_text);
		if (date != null) {
			date.setTextColor(toolbarIconColor);
		}
	}

	/// //// Playback UI

	/** Stop blinking and show the current time. */
	private void stopStatusBlink() {
		// This stops the blink timer and leaves the time visible, so it does not end up hidden
		// mid-blink.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/** Start blinking the current time. */
	private void startStatusBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/** Update the status text */
	private void setStatusFromCache(final CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY are shown as empty text rather than a label.
			if (status == CacheStatus.STOPPED
					|| status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Return the URL of the currently loaded track
	 * 
	 * @return URL, or an empty string
	 */
	private String getCurrentFileUrl() {
		// Returns "" when there is no playlist or the index has no item.
		String url = "";
		if (playlist != null) {
			final AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				url = track.url;
			}
		}
		return url;
	}

	/**
	 * Return true if the given URL is the URL of the currently loaded track
	 * 
	 * @param url
	 *            URL to check
	 * @return true if it matches
	 */
	private boolean isCurrentFile(final String url) {
		// An empty URL never matches. getCurrentFileUrl() returns "" when no track is loaded, so
		// broadcasts are ignored then.
		return url != null && url.length() > 0
				&& url.equals(getCurrentFileUrl());
	}

	/**
	 * Return the caching status of the given URL
	 * 
	 * @param url
	 *            to check
	 * @return status
	 */
	private CacheStatus getCacheStatus(final String url) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(url);
		}
		return status;
	}

	/**
	 * Return the status for the URL if it's status is not NONE, or the given
	 * status if the status of the URL is NONE.
	 * 
	 * @param url
	 *            URL to check
	 * @param defaultStatus
	 *            Fallback status, returned if the URL status is NONE
	 * @return status
	 */
	private CacheStatus getCacheStatus(final String url,
			final CacheStatus defaultStatus) {
		// A status of NONE, or no cache service at all, means the fallback status is used.
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(url);
		}
		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * Update the status for the loaded track based on the cache status of the
	 * file URL.
	 * 
	 * @param url
	 *            file URL
	 */
	private void updateCacheStatus(final String url) {
		if (audioCacheService != null) {
			setStatusFromCache(audioCacheService.getStatus(url));
		}
	}

	/**
	 * Hide the download progress view
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Return true if the current track is playing
	 * 
	 * @return true if the service is on this playlist and track
	 */
	private boolean isCurrentTrackPlaying() {
		// True whenever the service holds this playlist and is on this track, whether it is
		// playing, paused or stopped. Callers check isPlaying()/isPaused() separately.
		if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& audioService.playingIndex == trackIndex) {
			return true;
		}
		return false;
	}

	/**
	 * Receiver for broadcasts from the audio caching service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			String url;
			if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent
						.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename
								.equals("Podcast35125_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				url = intent
						.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			} else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Make sure this broadcast is about the currently loaded file
				url = intent
						.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusFromCache(CacheStatus.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 means no audio position is available. In that case only the status is
						// recorded, not a position.
						int position = -1;
						// Save the current position
						if (audioService != null) {
							position = audioService.getPosition();
						}
						if (position != -1) {
							// Record both the status and the position reached while streaming.
							audioCacheService.setProgressWithStatus(url, position,
									CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(url, CacheStatus.DOWNLOADED);
						}
					}
				}

			} else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DELETED".equals(action)) {
				// Make sure this broadcast is about the currently loaded file
				url = intent
						.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
					// Show deletion status
					setStatusMessage(context.getString(R.string.status_deleted));
					// Show "deleted" for 4.5 seconds, then replace it with the real playback or
					// cache status.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusFromCache(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusFromCache(CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										setStatusFromCache(audioCacheService
												.getStatus(getCurrentFileUrl()));
									}
								} else {
									if (audioCacheService != null) {
										setStatusFromCache(audioCacheService
												.getStatus(getCurrentFileUrl()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast35125_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				url = intent
						.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
					setStatusFromCache(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ERROR".equals(action)) {
				url = intent
						.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
					final String message = intent
							.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message,
								message));
					} else {
						setStatusFromCache(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				url = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILE");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
					final String statusName = intent
							.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.STATUS");
					if (statusName != null) {
						// The STATUS extra must hold a CacheStatus constant name, or valueOf
						// throws.
						setStatusFromCache(CacheStatus.valueOf(statusName));
						updateMenuItems();
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Make sure this broadcast is about the currently loaded file
				final String url = intent
						.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
					// Show download progress
					final long bytesWritten = intent.getLongExtra(
							"quran.tilawatequran.islamsobhimp3.extra.PROGRESS_BYTES", 0);
					final long contentSize = intent.getLongExtra(
							"quran.tilawatequran.islamsobhimp3.extra.TOTAL_BYTES", 0);
					// With a known total size, show "x of y" and a bar. With a size of 0 or less,
					// only the byte count can be shown.
					if (contentSize > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(
								context, bytesWritten, contentSize, context
										.getString(R.string.downloading_x_of_y_bytesize)));

						// Both values go through TimeFormatter.scaleBytes() so they can be used as
						// ProgressBar int values.
						final int progress = TimeFormatter
								.scaleBytes(bytesWritten);
						final int max = TimeFormatter.scaleBytes(contentSize);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// Hide the bar once progress reaches max.
							downloadProgress
									.setVisibility(progress < max ? View.VISIBLE
											: View.GONE);
						}
					} else {
						// Total size unknown
						setStatusMessage(TimeFormatter.formatByteCountText(
								context,
								bytesWritten,
								context.getString(R.string.downloading_x_bytesize)));
					}

					// Update menus
					updateMenuItems();
				}

			} else if ("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				// Make sure this broadcast is about the currently loaded file
				final String url = intent
						.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
					// Show cancellation status
					setStatusFromCache(CacheStatus.CANCELLED);
					hideDownloadProgress();
					// Update menus
					updateMenuItems();
				}
			} else if ("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				// Make sure this broadcast is about the currently loaded file
				final String url = intent
						.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
					// Compose error
					final String message = intent
							.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message,
								message));
					} else {
						setStatusFromCache(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					// Update menus
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Set the status message
	 * 
	 * @param message
	 *            Message
	 */
	private void setStatusMessage(final String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/** Updates the current position */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Update the seek bar once a second while playing
			if (seekBar == null || audioService == null) {
				return;
			}

			// A stopped service leaves the seek bar as it is.
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean active = false;
				if (playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& audioService.playingIndex == trackIndex) {
					active = true;
				}

				if (active) {
					final int position = audioService.getPosition();

					// A position of 0 or less is shown as "0:00".
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Run again after 1 second.
				if (audioService.isPlaying()) {
					// Reschedule only while playing. A paused track gets this single update and
					// then the loop ends.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Update the total time counter
	 * 
	 * @param duration
	 *            Formatted duration
	 */
	private void setTotalTime(final String duration) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(duration);
		}
	}

	/**
	 * Update the 'current time' counter
	 * 
	 * @param duration
	 *            Formatted elapsed duration
	 */
	private void setCurrentTime(final String duration) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(duration);
		}
	}

	/** Toggles the visibility of the playback time blink counter */
	private boolean blinkVisible;
	/**
	 * Each tick flips the current-time view between visible and invisible. stopStatusBlink() and
	 * startStatusBlink() stop and start it.
	 */
	private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText
						.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Set the visibility of the play and pause buttons
	 * 
	 * @param playing
	 *            true if playback is active
	 */
	private void updatePlayControls(final boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// The whole buttons area follows the visible button: it pauses while playing and plays
			// otherwise.
			buttonsView.setOnClickListener(playing ? pauseClickListener
					: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}

	}

	//////
	//////
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist
				.matches(audioService.getPlaylist()));
	}

	/**
	 * Compares against the playlist's own current index, not the service's.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isQueuedOrDownloading(final String url) {
		boolean result = false;
		if (audioCacheService != null) {
			final CacheStatus status = audioCacheService.getStatus(url);
			// Both queued and active downloads count, so "cancel" is offered before bytes start
			// arriving.
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Return true if the given URL represents a file which can be downloaded.
	 * 
	 * @param url
	 *            URL to check
	 * @return true if a download can be started
	 */
	private boolean canDownload(final String url) {
		boolean result = false;
		if (audioCacheService != null) {
			final CacheStatus status = audioCacheService.getStatus(url);
			// A download can start from any status except QUEUED, DOWNLOADING, DOWNLOADED or
			// PLAYING. Without a cache service it never can.
			if (status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Return true if the given URL represents a file which is being downloading.
	 * 
	 * @param url
	 *            URL to check
	 * @return true if downloading
	 */
	private boolean isDownloading(final String url) {
		boolean result = false;
		if (audioCacheService != null) {
			final CacheStatus status = audioCacheService.getStatus(url);
			if (status == CacheStatus.DOWNLOADING) {
				result = true;
			}
		}
		return result;
	}

	/** Cache reference to the file downloader receiver */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Start the audio service with the given intent and bind to it if
	 * necessary.
	 * 
	 * @param intent
	 *            service intent
	 */
	private void startAudioService(final Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			// Not yet bound: onServiceConnected() will call updateSeekBar(). Already bound: update
			// now.
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	private void playTrack(final PlaybackSource source) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			if (audioService != null) {
				// Hand our playlist to the service before sending PLAY, so TRACK_INDEX refers to
				// the same list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUiAttached(true);
			}

			final AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				if (track.isLocalFile() || track.isCompleted()) {
					// Pass it directly to the audio service
					final Intent intent = new Intent(
							"quran.tilawatequran.islamsobhimp3.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);
					// Playback resumes from the seek bar position. The same value is stored in the
					// cache so the position survives leaving the screen.
					int position = getSeekPosition();
					intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(track.url,
								position);
					}
					setStatusFromCache(CacheStatus.PLAYING);
					startAudioService(intent);
				} else {
					// Download file to local cache
					if (track.isRemote()
							&& !track.isLiveStream()) {
						if (audioCacheService != null) {
							if (audioCacheService.hasFile(track.url)) {
								// We already have it; pass it to the audio
								// service
								final Intent intent = new Intent(
										"quran.tilawatequran.islamsobhimp3.audio.action.PLAY",
										null, getApplicationContext(),
										AudioService.class);
								intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.SEEK_TO", position);
								audioCacheService.setProgress(track.url,
										position);
								CacheStatus status = CacheStatus.PLAYING;
								// Default to PLAYING for a cached file, but show STREAMING if the
								// service is already streaming this same file.
								if (audioService != null
										&& isCurrentFile(audioService.getCurrentItem().url)) {
									if (audioService.isStreaming()) {
										status = CacheStatus.STREAMING;
									}
								}
								setStatusFromCache(status);
								startAudioService(intent);
							} else {
								if (source == PlaybackSource.STREAM) {
									// Stream the file instead of downloading
									// it.
									final Intent intent = new Intent(
											"quran.tilawatequran.islamsobhimp3.audio.action.PLAY", null,
											getApplicationContext(),
											AudioService.class);
									intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX",
											trackIndex);
									intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);
									final int position = getSeekPosition();
									intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.SEEK_TO", position);
									audioCacheService.setProgress(
											track.url,
											position);
									CacheStatus status = CacheStatus.STREAMING;
									// Default to STREAMING, but show PLAYING if the service is
									// already playing this file from local storage.
									if (audioService != null
											&& isCurrentFile(audioService
													.getCurrentItem().url)) {
										if (audioService.isPlayingLocalFile()) {
											status = CacheStatus.PLAYING;
										}
									}
									setStatusFromCache(status);
									startAudioService(intent);
								} else {
									// Download mode only starts a download. Playback does not
									// begin here, and a status that canDownload() rejects does
									// nothing.
									if (canDownload(track.url)) {
										// Start download in the background
										final String fromUri = track.url;
										if (fromUri == null
												|| fromUri.length() <= 0) {
											return;
										}

										// Without external storage there is nowhere to cache the
										// file, so report it and start nothing.
										if (!StorageChecker.isStorageReady()) {
											Toast.makeText(
													this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
											return;
										}

										// Save the current progress before
										// downloading
										audioCacheService.setProgress(
												track.url, getSeekPosition());

										if (!audioCacheService.downloadFile(fromUri,
												true)) {
											Toast.makeText(
													this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/** Handles audio service input */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("quran.tilawatequran.islamsobhimp3.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent
						.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.STATE");

				final int playerType = intent
						.getIntExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra(
						"quran.tilawatequran.islamsobhimp3.extra.CURRENT_ITEM");

				// Only react when the broadcast comes from player type 2, the service's current
				// index equals the shown track, and the item matches. Any other state change
				// belongs to another screen or track, so the else branch resets this screen's
				// controls.
				if (playerType == 2 && playlist != null
						&& item != null && playlist.getCurrentIndex() == trackIndex
						&& item.matches(playlist.getCurrentItem())) {
					// The STATE extra must name an AudioService.PlaybackState constant.
					// Enum.valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException for a missing one.
					final AudioService.PlaybackState newState = AudioService.PlaybackState
							.valueOf(state);
					boolean playing = false;
					// Only Playing shows the pause button. Paused, stopped and preparing show
					// play.
					if (newState == AudioService.PlaybackState.Playing) {
						playing = true;
					}
					updatePlayControls(playing);

					// Update the UI for the current playback state.
					CacheStatus status;
					if (newState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						// Playing shows a steady time, paused shows a blinking time, and stopped
						// resets the position to zero.
						stopStatusBlink();
						status = getCacheStatus(getCurrentFileUrl(),
								CacheStatus.PLAYING);
					} else if (newState == AudioService.PlaybackState.Paused) {
						startStatusBlink();
						status = CacheStatus.PAUSED;
					} else if (newState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopStatusBlink();
						status = getCacheStatus(getCurrentFileUrl(),
								CacheStatus.STOPPED);
					} else if (newState == AudioService.PlaybackState.Preparing) {
						stopStatusBlink();
						if (playlist != null) {
							final AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								if (track.isRemote()) {
									// Show a "Buffering" message.
									if (audioCacheService == null
											|| !audioCacheService.hasFile(track.url)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
						// Preparing returns before setStatusFromCache() so the "Buffering" message
						// is not replaced by a cache status.
						return;
					} else {
						return;
					}

					setStatusFromCache(status);

					// Once playback starts, the service's current track may differ from the shown
					// one, so recheck the "go to track" item.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}

				} else {
					resetProgress();
					updatePlayControls(false);
					stopStatusBlink();
				}
			} else if ("quran.tilawatequran.islamsobhimp3.broadcast.POSITION_CHANGED"
					.equals(action)) {
				final String url = intent
						.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILE");
				// Only update the UI if we're playing the currently loaded
				// track
				if (isCurrentFile(url)) {
					final int position = intent.getIntExtra(
							"quran.tilawatequran.islamsobhimp3.extra.SEEK_POSITION", 0);

					// Update the seek bar position
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					// Save the playing position with the cached file
					if (audioCacheService != null) {
						// Save every reported position so playback can resume from it later.
						audioCacheService.setProgress(url, position);
					}
				}
			} else if ("quran.tilawatequran.islamsobhimp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Nothing to do
			} else if ("quran.tilawatequran.islamsobhimp3.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Re-init playback controls with the new track.
				final int index = intent.getIntExtra(
						"quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", -1);
				if (index != trackIndex) {
					loadTrack(index);
				}
			} else if ("quran.tilawatequran.islamsobhimp3.broadcast.ERROR".equals(action)) {
				// A media player error occurred.
				if (audioService != null) {
					setStatusFromCache(CacheStatus.ERROR);
				}
			}
		}
	}

	/** Sync the playback controls and status with the audio service. */
	private void updateFromService() {
		if (audioService != null) {
			updatePlayControls(audioService.isPlaying());

			// Determine which action to take based on the current playback
			// state.
			final AudioService.PlaybackState state = audioService
					.getPlaybackState();
			CacheStatus status;
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopStatusBlink();
				status = getCacheStatus(getCurrentFileUrl(),
						CacheStatus.PLAYING);
			} else if (state == AudioService.PlaybackState.Paused) {
				startStatusBlink();
				status = CacheStatus.PAUSED;
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopStatusBlink();
				status = getCacheStatus(getCurrentFileUrl(),
						CacheStatus.STOPPED);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopStatusBlink();
				if (playlist != null) {
					final AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isRemote()
							&& (audioCacheService == null
									|| !audioCacheService.hasFile(track.url))) {
						// Show a "Buffering" message.
						setStatusMessage(getString(R.string.buffering));
					}
				}
				return;
			} else {
				return;
			}

			// Update status
			setStatusFromCache(status);
		}
	}

	/** Reset the seek bar position. */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/** Whether or not the audio service is currently bound */
	private boolean audioServiceBound;
	private AudioServiceReceiver audioReceiver;
	/** Callback to connect with the audio service. */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder service) {
			// The service runs in the same process, so the binder holds a
			// reference to the service instance.
			audioService = (AudioService) ((ServiceBinder) service)
					.serviceReference.get();

			// If the service has not been initialized, don't continue
			if (audioService == null) {
				return;
			}

			// We're now connected
			audioServiceBound = true;

			// Sync the seek bar
			updateSeekBar();

			// When we already have a playlist, decide whether to push it into the service or adopt
			// the service's copy. A service that is preparing, playing or paused on another
			// playlist is left alone.
			if (playlist != null) {
				// Make sure the audio service is up to date; it may still
				// hold a playlist from elsewhere.
				final Playlist servicePlaylist = audioService
						.getPlaylist();
				boolean refreshService = true;

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already has a populated playlist.
					// The question is: Is it the same as ours?
					if (playlist.matches(servicePlaylist)) {
						// We've got the same playlist playing. Use it instead
						// of ours to stay in sync with the playing state.
						playlist = servicePlaylist;

						refreshService = false;
					} else {
						// The service's playlist is not the same as our
						// playlist, but we should not replace it if it's
						// playing.

						if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
								&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
								&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
							// It's not playing. We can safely refresh the
							// service.
							refreshService = true;
						} else {
							// It's playing! Don't replace the service's
							// playlist.
							refreshService = false;
						}
					}
				}

				if (refreshService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// A new track may have been loaded. Make sure the menus update
				// appropriately.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// If the service is paused on the shown track, make the time counter blink.
					// startStatusBlink() starts the blink timer.
					if (playlist.getCurrentIndex() == trackIndex
							&& audioService.playbackState == AudioService.PlaybackState.Paused) {
						final AudioItem track = playlist.getCurrentItem();
						if (track != null
								&& track.matches(audioService.getCurrentItem())) {
							startStatusBlink();
						}
					}
				}
			} else {
				// Update our play state based on the audio service
				final Playlist servicePlaylist = audioService
						.getPlaylist();
				// An empty service playlist gives nothing to show.
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService
							.getPlayerType() == 2) {
						// With no playlist of our own, adopt the service's playlist only if it was
						// started by player type 2 and belongs to this activity class, matched by
						// full name or by shortClassName.
						final String name = Podcast35125_Episode.this.getClass().getName();
						if (name.equals(servicePlaylist.className)
								|| name.contains(servicePlaylist.shortClassName)) {
							playlist = servicePlaylist;

							// Refresh the UI using the playlist
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

		}

		// Called when the connection with the service is disconnected
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/** Set to true if a cache service bind is pending */
	private boolean cacheBindPending;
	/** Cache reference to the audio caching service */
	private AudioCacheService audioCacheService;
	/** Current cache service connection state */
	private boolean cacheServiceBound;
	/** Cache reference to the cache service receiver */
	private AudioCacheServiceReceiver cacheReceiver;
	SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress,
				final boolean fromUser) {
			// fromUser filters out setProgress() calls from progressUpdater and the receivers, so
			// programmatic updates never loop back into a seek.
			if (fromUser && audioService != null) {
				boolean active = false;
				if (playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& audioService.playingIndex == trackIndex) {
					active = true;
				}

				// Seek only when the service is on this track. Otherwise the position is just
				// shown and saved, and the next playTrack() sends it as SEEK_TO.
				if (active) {
					// The user moved the seek bar to a new position
					audioService.seekTo(progress);
				}

				// Update the counter
				setCurrentTime(TimeFormatter.formatTime(progress));

				// Save the playing position with the cached track so that it
				// can be restored when playing it again later
				if (audioCacheService != null) {
					audioCacheService.setProgress(getCurrentFileUrl(),
							progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder service) {
			// The service runs in the same process, so the binder holds a
			// reference to the service instance.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceReference.get();
			// The bound flag is set even when the reference is null, so onStop() still unbinds.
			cacheServiceBound = true;

			// If the service has not been initialized, don't continue
			if (audioCacheService != null) {
				// Open the shared cache file and merge this podcast's own cache file into it, then
				// delete that file.
				audioCacheService.setCurrentFileName("audio_cache.dat");
				audioCacheService.openFile("Podcast35125_cache.dat");

				// Update status and progress of the current track
				if (playlist != null) {
					final AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						// Update the status
						updateCacheStatus(track.url);
						// Set the track's appropriate cache progress
						if (audioService == null
								|| !playlist
										.matches(audioService
												.getPlaylist())
								|| audioService.playingIndex != trackIndex) {
							restoreSeekProgress(track.url);
						}
					}
					// Update track menu items
					updateMenuItems();
				}
			}
		}

		// Called when the connection with the service is disconnected
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	private void updateSeekBar() {
		// Always look the seek bar up again, because onStop() nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			// Update the seek bar state for the current track.
			boolean active = false;
			if (playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& audioService.playingIndex == trackIndex) {
				active = true;
			}

			// Only a prepared service on this track gives a valid duration and position. Otherwise
			// fall back to the position saved in the cache.
			if (audioService.isPrepared() && active) {
				// Update the seek bar based on the audio service's playing
				// state
				seekBar.setMax(audioService.getDuration());

				final int seekPosition = audioService.getPosition();

				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Update the total time
				final int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}

				// Run the progress updater after 1 second.
				if (audioService.isPlaying()) {
					// Start the once-a-second progress loop only while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					// Update the seek bar based on the cached seek position
					final int seekPosition = audioCacheService.getProgress(item.url);

					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With no cache service or track, the bar is reset but the time text is left
					// as it is.
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(seekListener);

			// The pause button is shown only if the service is playing this track.
			updatePlayControls(audioService.isPlaying() && active);
		}
	}

	private void loadTrack(final int index) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				// trackIndex changes only when the index names an item, so an invalid index leaves
				// the current track shown.
				trackIndex = index;
				// Initialize UI
				final String title = item.title;
				final String description = item.description;
				String date = "";

				if (item.date != null && item.date.length() > 0) {
					final Date playdate = DateParser
							.parse(item.date);
					final Date now = new Date();
					if (playdate != null) {
						// Shows the date relative to now at minute resolution, with abbreviated
						// units and month.
						date = DateUtils.getRelativeTimeSpanString(
								playdate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						// Date not parseable; just use the supplied string.
						date = item.date;
					}
				}

				final TextView titleText = (TextView) this
						.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				final TextView trackText = (TextView) this
						.findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// x_of_y is 1-based. Index 0 of 12 tracks shows "1 of 12".
					final String trackCountText = getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());
					if (trackText != null) {
						trackText.setText(trackCountText);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				final TextView dateText = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				final TextView descriptionText = (TextView) this
						.findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText
							.setText(description != null ? description
									: getString(R.string.no_description));
				}

				final TextView artistHeading = (TextView) this
						.findViewById(R.id.artist_heading);
				final View artistLine = this.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this
						.findViewById(R.id.artist_text);
				final String artistInfo = "";
				if (artistInfo.length() > 0)
				{
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistInfo);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Update the status
				updateCacheStatus(item.url);
				// Keep the progress bar only while the file is downloading.
				if (getCacheStatus(item.url) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				// Update the total time, if we've got it.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));

					if (getSeekBar() != null) {
						// item.duration is in seconds and seek positions are in milliseconds. For
						// example, 300 s gives a seek bar max of 300000.
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Set the track's appropriate cache progress, against its max; none starts at 0.
				resetProgress();
				restoreSeekProgress(item.url);
				// Update track menu items
				updateGotoTrackItem();
				updateMenuItems();

				// Update playback status
				updateFromService();

				getActivityTitleForAnalytics();

				new StringBuilder("Podcast (")
						.append(ActivityHelper.getActivityName(this, activityId)).append(")");
			}
		}
	}

	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean newVisible = false;
			if (audioService != null && trackIndex != -1 && //
					isPlayingPlaylist() && !isCurrentTrack()) {
				newVisible = true;
			}
			// Invalidate the options menu only when visibility actually changes, to avoid
			// redundant menu rebuilds.
			if (visible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			final String url = getCurrentFileUrl();
			final AudioItem track = playlist.getItem(trackIndex);

			boolean allowOffline = false;
			if (track != null && track.isRemote()
					&& !audioCacheService.hasFile(url)) {
				allowOffline = true;
			}

			if (downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean newVisible = allowOffline && canDownload(url);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				final boolean newVisible = allowOffline && isDownloading(url);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				final boolean newVisible = audioCacheService.hasFile(getCurrentFileUrl());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				changed = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				changed = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				changed = true;
				deleteItem.setVisible(false);
			}
		}
		// Rebuild the options menu only if some item changed visibility.
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Update the seek bar based on the cached progress
	 * 
	 * @param url
	 *            file URL
	 */
	private void restoreSeekProgress(final String url) {
		if (audioCacheService != null) {
			// Restore the seek bar position based on the cached
			// position of the track
			final int pos = audioCacheService.getProgress(url);
			// A saved position of 0 leaves the seek bar untouched.
			if (pos > 0 && getSeekBar() != null) {
				seekBar.setProgress(pos);

				// Update the 'current time' counter
				setCurrentTime(TimeFormatter.formatTime(pos));
			}
		}
	}

	/**
	 * Return the current seek progress
	 * 
	 * @return progress
	 */
	private int getSeekPosition() {
		// Returns 0 when there is no seek bar.
		int progress = 0;
		if (getSeekBar() != null) {
			progress = seekBar.getProgress();
		}
		return progress;
	}
}
