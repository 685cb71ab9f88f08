/*
 * Shows one episode from a podcast playlist, with play and pause controls, a seek bar, status
 * text, and actions to download, cancel or delete a cached copy. In onStart it binds an
 * AudioService that plays the audio and an AudioCacheService that downloads files and keeps a
 * status and a saved position for each URL; it also registers three local broadcast receivers. All
 * of these are released again in onStop. The shared state is playlist and trackIndex. loadTrack
 * fills the views for one index and then reads status from both services, and the receivers keep
 * the views in step with later broadcasts. Seek positions are stored per URL, so playback resumes
 * where the user left off.
 */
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

import java.util.Date;

import quran.tilawatequran.islamsobhimp3.AudioService.PlaybackState;
import quran.tilawatequran.islamsobhimp3.CacheItem.CacheStatus;

public class Podcast37563_Episode extends AndromoActivity
{
	/**
	 * Milliseconds that the DELETED broadcast handler waits before it replaces the "deleted"
	 * message with the live status.
	 */
	private static final long DELETED_STATUS_DELAY = 4500L;
	/**
	 * Item ids for the context menu. onCreateContextMenu adds them through addMenuItem and
	 * onContextItemSelected switches on them, so each value must stay distinct.
	 */
	private static final int CONTEXT_MENU_PLAY_IN_BACKGROUND = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_FOR_OFFLINE = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Gates the download actions. While false, onPrepareOptionsMenu hides the download, cancel and
	 * delete items, and onCreateContextMenu leaves out the two download entries. It is private and
	 * nothing in this class assigns it.
	 */
	private static boolean offlineEnabled = false;
	/**
	 * Static, so every instance of this screen shares one checker. isParentReachable passes it
	 * this activity and a fixed style name.
	 */
	private static AndromoActivity.ParentReachChecker parentReachChecker = new AndromoActivity.ParentReachChecker();

    /**
     * -1 means not yet resolved. onCreate looks up the index only while the field still holds -1,
     * and loadTrack uses it to build the analytics name.
     */
    int activityId = -1;
    /**
     * -1 means no track is loaded. loadTrack sets it only after playlist.getItem returns an item,
     * so a bad index leaves the previous track in place. It is compared with
     * audioService.playingIndex and playlist.getCurrentIndex to decide whether this screen shows
     * the track the service holds.
     */
    private int trackIndex = -1;
    /**
     * Receivers are registered through this manager in onStart and unregistered in onStop, so
     * broadcasts reach this screen only between those two calls.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    // Handler for callbacks to the UI thread
    private final Handler handler = new Handler();
    
    /**
     * Default source for the play button and the Play context entry. onStart overwrites it from
     * PodcastPreferences each time the screen becomes visible.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    /**
     * May be swapped for the service's own Playlist object in onServiceConnected when the two
     * match. From then on, index and state changes made by the service are visible here too.
     */
    private Playlist playlist;
    
	/**
	 * This field and the three menu fields below are filled in onCreateOptionsMenu. Before the
	 * menu exists they are null, so every method that touches them checks for null first.
	 */
	private MenuItem gotoTrackItem;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Music service binding
	private boolean audioServiceBound;

    /**
     * cacheBindPending is set as soon as bindService is issued and is cleared only in onStop. This
     * keeps onStart from binding a second time before the connection callback arrives.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindPending;

	// Receives broadcasts from the audio service.
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * Each receiver field is null while unregistered. onStart creates and registers a receiver
	 * only when its field is null, and onStop unregisters it and nulls the field, so each receiver
	 * is registered at most once per start.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Primary colour from onToolbarSwatchReady. It is painted behind the control bar and the
     * episode header.
     */
    private int toolbarColor;

    // Tint for the playback controls and their texts
    private int toolbarIconColor = 0xDFFFFFFF;

	/**
	 * Tapping play starts the track from the source chosen in the preferences. The second call's
	 * result is not used.
	 */
	private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			playTrack(playbackSource);
			getActivityTitleForAnalytics();
		}		
	}
	
	/**
	 * pausePlayback does nothing unless this track is the one loaded in the service, so the tap
	 * has no effect for other tracks.
	 */
	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}		
	}
	
	/**
	 * Returns false while the cache service is unbound. Otherwise it returns true for any status
	 * outside the four listed, so NONE, CANCELLED or ERROR allow a new download and DOWNLOADING
	 * does not.
	 */
	private boolean canDownload(String url)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		
    	CacheStatus status = audioCacheService.getStatus(url);

        // If it is queued, downloading, downloaded or playing then do not allow downloading.
        if (status == CacheStatus.QUEUED || 
        	status == CacheStatus.DOWNLOADING || 
        	status == CacheStatus.DOWNLOADED ||
        	status == CacheStatus.PLAYING)
        {
        	return false;
        }
        else
        {
        	return true;
        }
	}
	
	// Blinks the current time display while playback is paused
	private final BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable()
		{
            // Each run flips currentTimeText between VISIBLE and INVISIBLE using blinkVisible.
            // stopStatusBlink forces it back to VISIBLE, because a stop can land in the hidden
            // phase.
            @Override
            public void run()
            {
                if (currentTimeText != null)
                {
                    currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }	
        });

	// Update the seek bar's position
	private final Runnable progressUpdater = new Runnable()
    {
        // Runs only while the service is playing or paused. The bar moves only when the service
        // holds this screen's playlist at this screen's index, so another track's position never
        // shows here. The task re-posts itself every 1000 ms only while the service is playing;
        // once paused, it updates one last time and stops.
        public void run()
        {
            if (seekBar != null && audioService != null &&
                (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean playlistMatches = playlist != null && playlist.matches(audioService.getPlaylist());
                boolean playingIndexMatches = audioService.playingIndex == trackIndex;

                if (playlistMatches && playingIndexMatches)
                {
                    int pos = audioService.getPosition();
                    // A zero or negative position shows as 0:00 instead of being formatted.
                    if (pos > 0)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Restart the next update in a second
                if (audioService.isPlaying())
                {
                    // The task is posted on the seek bar, so it runs on that view's UI thread.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

	/**
	 * onStop sets seekBar to null, so after a restart this lookup finds the view again.
	 */
	private SeekBar getSeekBar()
	{
		// Deferred acquisition of SeekBar in case it wasn't defined at the time we were created
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	/**
	 * Returns defaultStatus when the cache service is missing or reports NONE. Example: for a
	 * file whose record says DOWNLOADED this returns DOWNLOADED, not PLAYING.
	 */
	private CacheStatus getCacheStatus(String url, CacheStatus defaultStatus)
	{
        // Treats NONE as "no record" and returns defaultStatus in its place. For example, NONE
        // with a default of STOPPED returns STOPPED, and an unbound service behaves the same as
        // NONE.
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(url);
        }

        return status != CacheStatus.NONE ? status : defaultStatus;
	}

	/**
	 * -1 means "derive from the theme". That case uses the contrast colour of the toolbar theme's
	 * colour; if the theme attribute resolves to 0, toolbarIconColor keeps its previous value. Any
	 * other value is used as-is. The result tints the play and pause icons and the five text views
	 * in the control bar.
	 */
	private void applyToolbarColor(int color)
	{
        if (color == -1)
        {
            int attr = ThemeResolver.getResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                color = ThemeResolver.getContrastColor(ThemeResolver.getToolbarColor(this, attr));
                toolbarIconColor = color;
            }
        }
        else
        {
            toolbarIconColor = color;
        }

        // Each view is looked up and checked for null, so a layout that lacks one of these ids
        // still works.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(toolbarIconColor);
        }

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(toolbarIconColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(toolbarIconColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(toolbarIconColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(toolbarIconColor);
        }
	}

	/**
	 * startService keeps the service alive apart from the binding. A new bind is issued only when
	 * not yet bound; if already bound, no connection callback will come, so the seek bar is
	 * refreshed straight away.
	 */
	private void startAudioService(Intent intent)
	{
        // Start the service
        this.startService(intent);

        if (!audioServiceBound)
        {
            // Prevent double-binding
        	audioBindPending = true;
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
	}
	
	/**
	 * Skips an id that is already in the menu, so the same entry is never added twice. All entries
	 * use group 0 and order 0, so they appear in the order they are added.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int stringId)
	{
		if (menu.findItem(menuId) == null)
		{
			menu.add(0, menuId, 0, stringId);
		}
	}
	
	/**
	 * Returns early when there is no playlist or trackIndex is out of range. The first matching
	 * case below decides what happens: a local or completed item plays directly; a live or
	 * non-remote item does nothing; a file already in the cache plays; with the STREAM source the
	 * remote URL is streamed; otherwise a download is queued when canDownload allows it.
	 */
	private void playTrack(PlaybackSource source)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}
		
		// The playlist and player type are handed to the service before any PLAY intent, so the
		// TRACK_INDEX extra refers to this playlist. The value 2 is the same player type sent in
		// the intents and checked in STATE_CHANGED and onServiceConnected.
		if (audioService != null)
		{
            audioService.setPlaylist(playlist);
			audioService.playerType = 2;
	        audioService.setUiAttached(true);
		}
		
        AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			if (item.isLocalFile() || item.isCompleted())
			{
                Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);
                // The current seek bar value becomes SEEK_TO and is also saved as the URL's
                // progress. For example, a bar at 90000 asks the service to seek to 90000 and the
                // cache remembers 90000, so the track resumes there next time.
                int progress = getSeekPosition();
                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.SEEK_TO", progress);
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(item.url, progress);
                }

				this.setStatusFromCache(CacheStatus.PLAYING);
				
				startAudioService(intent);
			}
			else if (item.isLiveStream() || !item.isRemote())
			{
				// Nothing to play from here
			}
            else if (audioCacheService != null)
            {
                if (audioCacheService.hasFile(item.url))
                {
                    Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.SEEK_TO", progress);
                    audioCacheService.setProgress(item.url, progress);

					// Shows STREAMING if the service is already streaming this same URL, and
					// PLAYING otherwise.
					this.setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ?
							CacheStatus.STREAMING :
								CacheStatus.PLAYING);

					startAudioService(intent);
                }
                else if (source == PlaybackSource.STREAM)
                {
                    Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.SEEK_TO", progress);
                    audioCacheService.setProgress(item.url, progress);

					// Shows STREAMING unless the service is already playing this URL from a local
					// file.
					this.setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile() ?
							CacheStatus.PLAYING :
							CacheStatus.STREAMING);

					startAudioService(intent);
                }
                else if (canDownload(item.url))
                {
					String url = item.url;
					// A null or empty URL starts nothing and shows no message.
					if (url != null && url.length() > 0)
					{
						if (StorageChecker.isStorageReady())
						{
							audioCacheService.setProgress(item.url, getSeekPosition());
							// The second argument is true here, while the plain download actions
							// pass false. A false return from downloadFile produces the "unable to
							// start download" toast.
							if (!audioCacheService.downloadFile(url, true))
							{
								Toast.makeText(Podcast37563_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Podcast37563_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();								
						}
					}
                }
            }
            else
            {
                Toast.makeText(Podcast37563_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
	}

	/**
	 * The three views are looked up lazily because onCreate can run before the control layout is
	 * in place. Exactly one of play and pause is visible, and the container's click listener
	 * matches whichever is shown, so tapping anywhere on it does what the visible button shows.
	 */
	private void updatePlayControls(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
    /**
     * Shows the item at index and makes it the current track. A null playlist or a missing item
     * returns at once and leaves trackIndex and every view untouched.
     */
    private void loadTrack(int index)
    {
		if (playlist == null)
		{
			return;
		}
		
		AudioItem item = playlist.getItem(index);
		
		if (item == null)
		{
			return;
		}

		this.trackIndex = index;

        String title = item.title;
        String description = item.description;
		String dateStr = "";
		// The date is shown relative to now at minute resolution with abbreviations, as in "3 hr.
		// ago". If DateParser cannot parse it, the raw string is shown instead, and an empty date
		// hides the date view.
		if (item.date != null && item.date.length() > 0)
		{
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null)
			{
	            dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				dateStr = item.date;
			}
		}
        
		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null)
		{
			textView.setText(title);
		}

        textView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The position is shown 1-based, so index 4 in a 10-item playlist reads "5 of 10".
			String indexTotal = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
	        if (textView != null)
	        {
	            textView.setText(indexTotal);
	            textView.setVisibility(View.VISIBLE);
	        }
	    }
		else
		{
	        if (textView != null)
	        {
	            textView.setVisibility(View.GONE);
	        }
		}

    	TextView dateTextView = (TextView)findViewById(R.id.date_text);
    	if (dateStr != null && dateStr.length() > 0)
		{
			if (dateTextView != null)
			{
				dateTextView.setText(dateStr);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
            if (dateTextView != null)
            {
                dateTextView.setVisibility(View.GONE);
            }
		}

		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null)
		{
			// A null description shows the no_description string. An empty one is shown as empty.
			if (description == null)
			{
				description = getString(R.string.no_description);
			}
			textView.setText(description);
		}

		String artistInfo = "";
		// Set artist info
		if (artistInfo.length() > 0)
		{
			TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}

			View artistLine = findViewById(R.id.artist_line);
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}

			TextView artistText = (TextView)findViewById(R.id.artist_text);
			if (artistText != null)
			{
				artistText.setText(artistInfo);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Hide artist info section
			TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}

			View artistLine = findViewById(R.id.artist_line);
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}

			TextView artistText = (TextView)findViewById(R.id.artist_text);
			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}

        // Update the cache status before we check if we're downloading
        this.updateCacheStatus(item.url);

		// Hides the progress bar unless this track is downloading, so a bar left over from the
		// previous track disappears.
		boolean isDownloading = getCacheStatus(item.url) == CacheStatus.DOWNLOADING ;
        // Not currently downloading, so hide the download progress.
		if (!isDownloading)
		{
			hideDownloadProgress();
		}
		
		// Duration is given in seconds and the bar works in milliseconds. For example, 125 s gives
		// a max of 125000 and a total time formatted by formatDuration.
		int seconds = item.duration;
        if (seconds > 0)
        {
            this.setTotalTime(TimeFormatter.formatDuration(seconds));
            if (getSeekBar() != null)
            {
            	this.seekBar.setMax(seconds * 1000);
            }
        }
		
		// Restore progress if available, against this track's max; none starts at 0.
        this.resetProgress();
        this.restoreSeekProgress(item.url);
        
        // Update the Goto Current Track menu item including its visibility.
    	this.updateGotoTrackItem();

		// Update the cache action menu items.
    	this.updateMenuItems();

        // Update the play/pause buttons and status from the audio service.
    	updateFromService();
    	
        getActivityTitleForAnalytics();
        String analyticsName = "Podcast (" + ActivityHelper.getActivityName(this, activityId) + ")";
    }

    private void startStatusBlink()
    {
        if (blinkTimer != null)
        {
            // Starts the timer that toggles the current-time text.
            blinkTimer.start();
        }
    }

    private void stopStatusBlink()
    {
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True whenever the service holds this playlist, whichever track it is on. Stop and rewind
        // rely on this looser check.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isDownloading(String url)
    {
        // Counts only DOWNLOADING, not QUEUED. updateMenuItems uses it for the cancel item, while
        // onPrepareOptionsMenu uses isQueuedOrDownloading.
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(url);

        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    // Returns true if this track's index matches the playlist's current index.
    private boolean isCurrentTrack()
    {
        // Compares against the playlist's own current index. After onServiceConnected adopts the
        // service's copy, that index follows the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    // Returns true if item is queued or downloading.
    private boolean isQueuedOrDownloading(final String url)
    {
        if ( audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(url);

        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    // Returns true if this track is the currently playing track in the current playlist.
    private boolean isCurrentTrackPlaying()
    {
        // Compares only the playlist and playingIndex, so it is also true while the track is
        // paused or preparing. Callers that need actual playback also check
        // audioService.isPlaying().
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.playingIndex == trackIndex;
    }

    // Returns true if the file name matches the current file.
    private boolean isCurrentFile(String fileName)
    {
        // An empty name never matches, so the "" fallback of getCurrentFileUrl matches nothing.
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl());
    }

    private CacheStatus getCacheStatus(String fileName)
    {
        // Returns NONE without a bound cache service, which the status helpers treat as "no
        // record".
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(fileName);
        }
        else
        {
            return CacheStatus.NONE;
        }
    }

	// Update the seek bar state based on the current service state
	private void updateSeekBar()
	{
        // Update the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call because onStop clears the field. If the
        // service is prepared on this track, the bar takes the service's duration and position,
        // and the updater is scheduled while it plays. Otherwise the bar shows the progress saved
        // in the cache for this URL, or 0 when there is none.
        if (seekBar == null || audioService == null)
        {
        	return;
        }

        boolean playlistMatches = playlist != null && playlist.matches(audioService.getPlaylist());
        boolean playingIndexMatches = audioService.playingIndex == trackIndex;
    	if (audioService.isPrepared() && playlistMatches && playingIndexMatches)
    	{
    		// The service's duration is in milliseconds, the same unit as loadTrack's seconds *
    		// 1000 max, so positions and the bar stay consistent.
    		seekBar.setMax(audioService.getDuration());

			int pos = audioService.getPosition();
			if (pos > 0)
			{
	    		seekBar.setProgress(pos);
	    		setCurrentTime(TimeFormatter.formatTime(pos));
			}
			else
			{
	    		seekBar.setProgress(0);
	    		setCurrentTime("0:00");
			}

			int durationMs = audioService.getDuration();
			setTotalTime(durationMs > 0 ? TimeFormatter.formatTime(durationMs) : "0:00");
    		
	        // Delay to next progress update (if playing)
    		if (audioService.isPlaying())
    		{
    			seekBar.postDelayed(progressUpdater, 1000L);
    		}
    	}
    	else
    	{
    		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

    		if (audioCacheService != null && item != null)
    		{
	            int progress = audioCacheService.getProgress(item.url);
	            if (progress > 0)
	            {
	                this.seekBar.setProgress(progress);
	                this.setCurrentTime(TimeFormatter.formatTime(progress));
	            }
	            else
                {
	                this.seekBar.setProgress(0);
	                this.setCurrentTime("0:00");
                }
            }
	        else
	        {
	        	// Without a cache service or an item the bar goes to 0, but the time text is left
	        	// as it was.
	        	this.seekBar.setProgress(0);
	        }
    	}

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            // Only user drags act. The service seeks only when this track is the one loaded there,
            // but the new position is always saved for this URL, so a later play starts from it.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                	boolean playlistMatches = playlist != null && playlist.matches(audioService.getPlaylist());
                    boolean playingIndexMatches = audioService.playingIndex == trackIndex;

                    if (playlistMatches && playingIndexMatches)
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.formatTime(progress));
                    
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }
            }
        });

        // playlistMatches and playingIndexMatches are the values computed near the top of this
        // method. The pause button shows only when the service is playing this very track.
        updatePlayControls(audioService.isPlaying() && playlistMatches && playingIndexMatches);
    }

	private AudioService audioService;
	/**
	 * Both callbacks run on the main thread. If the binder yields no service, the method returns
	 * without marking the service bound.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            if (audioService ==  null)
            {
            	return;
            }

            audioServiceBound = true;

            // The seek bar is refreshed before the playlist checks below run, so it reflects the
            // service's state at connection time.
            updateSeekBar();

            if (playlist != null)
            {
                // Check the service's current playlist
            	Playlist servicePlaylist = audioService.getPlaylist();
            	
                // An empty or missing service playlist takes this screen's playlist. A matching
                // one replaces ours, so index and playback state are shared. A different playlist
                // is replaced only when it is not preparing, playing or paused, so audio from
                // another screen keeps going.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // The playlists match, so use the working playlist from the AudioService
                    playlist = servicePlaylist;
                }
                else if (servicePlaylist.playbackState != PlaybackState.Preparing &&
                         servicePlaylist.playbackState != PlaybackState.Playing &&
                         servicePlaylist.playbackState != PlaybackState.Paused)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

        		supportInvalidateOptionsMenu();

        		// Resumes the blinking time when the service is paused on this track. It returns
        		// early if the playlist's current item and the service's current item differ.
        		if (audioService != null &&
                    (playlist.getCurrentIndex() == trackIndex &&
                     audioService.playbackState == PlaybackState.Paused))
    			{
    				AudioItem item = playlist.getCurrentItem();
    				if (item == null || !item.matches(audioService.getCurrentItem()))
    				{
			            return;
			        }
                    startStatusBlink();
                }
            }
            else
            {
                // With no playlist of its own, the screen takes the service's playlist when it has
                // items, its player type is 2, and its recorded class matches this activity by
                // full name or by short name. It then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String className = Podcast37563_Episode.this.getClass().getName();

                    // Restore the playlist if it matches this activity
                    if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.shortClassName))
                    {
                        playlist = servicePlaylist;
                        loadTrack(Podcast37563_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;

            audioService = null;
        }
    };

	// A client-side representation of the background service that downloads audio files.
	private boolean audioBindPending;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Once bound, the cache service gets its file name and opens this podcast's cache
            // file. The same pair is set in onStart when already bound, and the LOADED receiver
            // accepts either name.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
                audioCacheService.setCurrentFileName("audio_cache.dat");
                audioCacheService.openFile("Podcast37563_cache.dat");
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                	if (item != null)
                	{
                        // Set the current download status from the cache
            			updateCacheStatus(item.url);

            			// For the track loaded in the service, the service's live position wins
            			// through updateSeekBar. Only other tracks restore the position saved in
            			// the cache.
            			boolean isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.playingIndex ==  trackIndex;
                        if (!isCurrentTrack)
                        {
                            restoreSeekProgress(item.url);
                        }
                	}

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;

            audioCacheService = null;
        }
    };

	// Define how to receive messages from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Each broadcast is matched by action string; actions not listed below are ignored. For
		 * STATE_CHANGED, PlaybackState.valueOf throws for an unknown state name and for a missing
		 * STATE extra.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("quran.tilawatequran.islamsobhimp3.broadcast.STATE_CHANGED".equals(action))
			{
				// Broadcast message informing us that the audio context state has changed.
				String state = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.STATE");
                int playerType = intent.getIntExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("quran.tilawatequran.islamsobhimp3.extra.CURRENT_ITEM");

                // The event changes the controls only when it comes from player type 2, this track
                // is the playlist's current one, and the broadcast item matches that current item.
                // Any other state change resets this screen to not playing.
                if (playerType == 2 &&
                    playlist != null &&
                    currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    currentItem.matches(playlist.getCurrentItem()))
                {
					boolean playing = PlaybackState.valueOf(state) == PlaybackState.Playing;
					updatePlayControls(playing);

					PlaybackState enumState = PlaybackState.valueOf(state);
					if (enumState == PlaybackState.Playing || enumState == PlaybackState.Paused || enumState == PlaybackState.Stopped || enumState == PlaybackState.Preparing)
					{
						CacheStatus status =  CacheStatus.NONE;
					    if (enumState == PlaybackState.Playing)
					    {
					        updateSeekBar();
                            stopStatusBlink();

                            String fileName = getCurrentFileUrl();
                            // Shows the cache's own status when it has one, and PLAYING otherwise.
                            status = getCacheStatus(fileName, CacheStatus.PLAYING);
                        }
                        else if (enumState == PlaybackState.Paused)
                        {
                            startStatusBlink();
                            status = CacheStatus.PAUSED;
                        }
                        else if (enumState == PlaybackState.Stopped)
                        {
                            resetProgress();

                            stopStatusBlink();

                            String fileName = getCurrentFileUrl();
                            status = getCacheStatus(fileName, CacheStatus.STOPPED);
                        }
                        else if (enumState == PlaybackState.Preparing)
                        {
                            stopStatusBlink();
                            // If we're streaming show "Buffering..." status
                            if (playlist != null)
                            {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasFile(item.url)))
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                            // Returns before setStatusFromCache, so the buffering text is not
                            // overwritten. A cached or non-remote item leaves the status text
                            // unchanged.
                            return;
                        }

				        setStatusFromCache(status);
	                    
				        enumState = PlaybackState.valueOf(state);
				        if (enumState == PlaybackState.Playing)
		    	        {
					        updateGotoTrackItem();
		    	        }
					}
                }
                else
                {
                    resetProgress();
                    updatePlayControls(false);
                    stopStatusBlink();
                }
			}
        	else if ("quran.tilawatequran.islamsobhimp3.broadcast.POSITION_CHANGED".equals(action))
			{
				// Broadcast message informing us that the audio file position has changed.
				String fileName = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILE");
            	// isCurrentFile rejects null and empty names, so positions for other episodes
            	// never move this bar.
            	if (isCurrentFile(fileName))
            	{
					int seekPosition = intent.getIntExtra("quran.tilawatequran.islamsobhimp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
                    if (audioCacheService != null)
                    {
                        // Each reported position is also saved, so leaving the screen and coming
                        // back resumes from the last broadcast.
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                 }
			}
        	else if ("quran.tilawatequran.islamsobhimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The "Now Playing" text is not shown here.
            }
        	else if ("quran.tilawatequran.islamsobhimp3.broadcast.TRACK_CHANGED".equals(action))
        	{
        		// Broadcast message informing us that the audio context track has changed.
        		// Only respond if the new track is different from the one we're watching.
        		int index = intent.getIntExtra("quran.tilawatequran.islamsobhimp3.extra.TRACK_INDEX", -1);
        		// A broadcast for the track already shown is ignored, which avoids reloading the
        		// same track.
        		if (index != trackIndex)
        		{
        			loadTrack(index);
        		}
        	}
    		else if ("quran.tilawatequran.islamsobhimp3.broadcast.ERROR".equals(action) && audioService != null)
            {
                setStatusFromCache(CacheStatus.ERROR);
            }
		}
	}

	// Define how to receive messages from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every branch except LOADED compares the broadcast's URL with getCurrentFileUrl. That
		 * method returns "" when no track is loaded, and an empty name never passes, so broadcasts
		 * about other episodes are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
				// Refreshes the menu for either cache file name: the shared one or this podcast's.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast37563_cache.dat")))
				{
                    updateMenuItems();
				}
			}
        	else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileName = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl()))
                {
                    // On DOWNLOADING only the menu items change; the status text and progress bar
                    // come from the PROGRESS broadcasts.
                    updateMenuItems();
                }
			}
			else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
    			String fileName = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl()))
            	{
					// Broadcast message informing us that the download is complete.
					hideDownloadProgress();

                    updateMenuItems();

                    setStatusFromCache(CacheStatus.DOWNLOADED);

    				// Saves DOWNLOADED together with the service's position when this track is
    				// loaded there, so the stored progress matches the playback position.
    				saveCacheStatus(fileName, CacheStatus.DOWNLOADED);
                }
			}
			else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DELETED".equals(action))
			{
    			String fileName = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl()))
            	{
					// Broadcast message informing us that the download is deleted.
					setStatusMessage(context.getString(R.string.status_deleted));
					// The handler field is final and always set, so this branch always runs.
					if (handler != null)
					{
						// The "deleted" message stays for DELETED_STATUS_DELAY (4.5 s). After that
						// the status reverts to the live playback state, or to the cache status
						// when nothing plays.
						handler.postDelayed(new Runnable()
						{
							// After the delay it shows PLAYING or PAUSED from the service, falls
							// back to the cache status when nothing plays, then refreshes the
							// menu. If the cache service is gone by then and nothing plays, the
							// deleted message stays.
							@Override
							public void run()
						{
							if (audioService != null)
							{
								if (audioService.isPlaying())
								{
									setStatusFromCache(CacheStatus.PLAYING);
								}
								else if (audioService.isPaused())
								{
									setStatusFromCache(CacheStatus.PAUSED);
								}
								else
								{
									if (audioCacheService != null)
									{
										setStatusFromCache(audioCacheService.getStatus(getCurrentFileUrl()));
									}
								}
							}
							else if (audioCacheService != null)
							{
								setStatusFromCache(audioCacheService.getStatus(getCurrentFileUrl()));
							}

							updateMenuItems();
						}}, DELETED_STATUS_DELAY);
					}
					Toast.makeText(Podcast37563_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
        	else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
    			String fileName = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl()))
            	{
					// Broadcast message informing us that the download was cancelled.
					setStatusFromCache(CacheStatus.CANCELLED);

                    updateMenuItems();
				}
			}
			else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ERROR".equals(action))
			{
    			String fileName = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl()))
            	{
					String message = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						// A non-empty message is shown through the error_message format; otherwise
						// the generic ERROR label from the status is shown.
						setStatusMessage(context.getString(R.string.error_message, message));
					}
					else
					{
						setStatusFromCache(CacheStatus.ERROR);
					}

                    updateMenuItems();
                }
			}
			else if ("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
                String file = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl()))
                {
                    String statusValue = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.STATUS");
                    if (statusValue != null)
                    {
                        // CacheStatus.valueOf throws for a name that is not a constant of the
                        // enum.
                        CacheStatus status = CacheStatus.valueOf(statusValue);
                        setStatusFromCache(status);
                        updateMenuItems();
                    }
                }
            }
		}
	}
	
	// Define how to receive messages from the file downloader service
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the downloader's progress, cancel and error broadcasts for the current URL. It
		 * updates the status text, the progress bar and the menu items.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
    			// Only show progress if it is for the file we are viewing
    			String fileName = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl()))
            	{
            		// Broadcast message informing us that the file download is in progress.
            		long progress = intent.getLongExtra("quran.tilawatequran.islamsobhimp3.extra.PROGRESS_BYTES", 0L);
            		long bytesTotal = intent.getLongExtra("quran.tilawatequran.islamsobhimp3.extra.TOTAL_BYTES", 0L);
            		// A total of 0 means the size is unknown, so only the byte count is shown and
            		// the progress bar is left untouched.
            		if (bytesTotal > 0)
            		{
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progress, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            // Progress and total go through the same scaleBytes call, so both fit
                            // in the bar's int range. The bar hides once scaled progress reaches
                            // scaled total.
                            int scaledProgress = TimeFormatter.scaleBytes(progress);
                            int scaledTotal = TimeFormatter.scaleBytes(bytesTotal);
                            downloadProgress.setMax(scaledTotal);
                            downloadProgress.setProgress(scaledProgress);
                            downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
                        }
            		}
            		else
            		{
                        setStatusMessage(TimeFormatter.formatByteCountText(context, progress, context.getString(R.string.downloading_x_bytesize)));
            		}

                    // The menu is refreshed on every progress broadcast; updateMenuItems
                    // invalidates the menu only when a visibility actually changes.
                    updateMenuItems();
                }
			}
			else if ("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
    			String fileName = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl()))
            	{
					// Broadcast message informing us that the download was cancelled.
					setStatusFromCache(CacheStatus.CANCELLED);
					hideDownloadProgress();

                    updateMenuItems();
                }
			}
			else if ("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.ERROR".equals(action))
			{
    			String fileName = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl()))
            	{
					String message = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, message));
					}
					else
					{
						setStatusFromCache(CacheStatus.ERROR);
					}
					hideDownloadProgress();

                    updateMenuItems();
                }
			}
		}
	}

	/**
	 * Looked up lazily by hideDownloadProgress and the PROGRESS handler.
	 */
	private ProgressBar downloadProgress;

	private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

	// Store the status in the cache, together with the playback position when the service is on this track
	private void saveCacheStatus(String url, CacheStatus status)
	{
        // Does nothing without a URL, a cache service or a playlist.
        if (url != null && audioCacheService != null && playlist != null)
        {
            int position;
            if (audioService != null && isCurrentTrackPlaying())
            {
                position = audioService.getPosition();
            }
            else
            {
                // -1 marks "not loaded in the service". Then only the status is written and the
                // stored progress is kept. For example, with the service at 42000 on this track,
                // the call becomes setProgressWithStatus(url, 42000, status).
                position = -1;
            }

            if (position != -1)
            {
                audioCacheService.setProgressWithStatus(url, position, status);
                return;
            }

            audioCacheService.setStatus(url, status);
        }
	}

	// Restore the seek progress
	private void restoreSeekProgress(String url)
	{
        // Progress of 0 or below, or a missing bar, leaves the bar as it is. loadTrack resets it
        // first for that reason.
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(url);
            if (progress > 0 && getSeekBar() != null)
            {
                this.seekBar.setProgress(progress);
                this.setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
	}
	
	// Update the Goto Current Track menu item visibility.
	private void updateGotoTrackItem()
	{
		// Update Goto Current Track item based on whether there is a current track.
		if (gotoTrackItem != null)
		{
			// Visible only when the service is bound, a track is loaded, the service holds this
			// playlist, and the playlist's current index points at another track. The menu is
			// invalidated only when visibility changes.
			boolean visible = gotoTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();

			if (visible != newVisible)
			{
		    	gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void pausePlayback()
	{
    	// Acts only when the service has this playlist at this screen's index. PAUSED is written
    	// to the cache before the PAUSE intent, so the stored status is already correct when the
    	// STATE_CHANGED broadcast arrives.
    	if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.playingIndex == trackIndex)
    	{
    		// Update the cache status immediately, rather than waiting for the callback
    		if (audioCacheService != null)
    		{
    			audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
    		}

    		Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
    		startService(intent);
        }
	}

    // Returns the current seek bar progress value
    private int getSeekPosition()
    {
    	// Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
    	int seekPosition = 0;

    	if (getSeekBar() != null)
    	{
    		seekPosition = seekBar.getProgress();
    	}

    	return seekPosition;
    }
	
	// Returns the current file name, using the playlist and trackIndex.
	private String getCurrentFileUrl()
	{
		// Returns "" when there is no playlist or no item at trackIndex. Every URL comparison in
		// this class rejects "", so nothing matches in that state.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.url;
			}
		}

		return "";
	}

	private void setCurrentTime(String time)
	{
        // Looked up lazily, and silently skipped if the layout has no time_current view.
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
        	currentTimeText.setText(time);
        }
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(message);
        }
	}

	private void setStatusFromCache(CacheStatus status)
	{
		if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
			// STOPPED and READY clear the text instead of showing a label; every other status
			// shows the label from CacheStatus.getLabel.
			boolean hide = status == CacheStatus.STOPPED || status == CacheStatus.READY;
		    statusText.setText(hide ? "" : status.getLabel(this));
        }
	}

	private void setTotalTime(String time)
	{
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
        	totalTimeText.setText(time);
        }
	}

    /**
     * Download and cancel apply only to remote items not yet cached, delete to a cached file.
     * Without a cache service or playlist all three are hidden. The menu is invalidated at most
     * once, and only on a change.
     */
    private void updateMenuItems()
    {
    	// Collects changes in doInvalidate, so several visibility changes still cause just one
    	// supportInvalidateOptionsMenu call.
    	boolean doInvalidate = false;

    	if (audioCacheService != null && playlist != null)
        {
    		String fileName = getCurrentFileUrl();
    		AudioItem item = playlist.getItem(trackIndex);

    		boolean allowOffline = item != null && item.isRemote() && !audioCacheService.hasFile(fileName);

    		if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = allowOffline && canDownload(fileName);
                if (visible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    doInvalidate = true;
                }
    		}

    		if (cancelDownloadItem != null)
    		{
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = allowOffline && isDownloading(fileName);
                if (visible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    doInvalidate = true;
                }
    		}

    		if (deleteItem != null)
    		{
                boolean visible = deleteItem.isVisible();
                // Delete depends only on whether the file is cached, not on the item being remote.
                boolean newVisible = audioCacheService.hasFile(getCurrentFileUrl());
                if (visible != newVisible)
                {
                	deleteItem.setVisible(newVisible);
                	doInvalidate = true;
                }
    		}
    	}
    	else
        {
    		if (downloadItem != null && downloadItem.isVisible())
    		{
				downloadItem.setVisible(false);
                doInvalidate = true;
    		}
    		if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
    		{
				cancelDownloadItem.setVisible(false);
                doInvalidate = true;
    		}
    		if (deleteItem != null && deleteItem.isVisible())
    		{
    			deleteItem.setVisible(false);
                doInvalidate = true;
    		}
    	}

    	if (doInvalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

  	// Update the status text from the cache.
  	private void updateCacheStatus(final String fileName)
  	{
        // Without a cache service the status text is left unchanged.
        if (audioCacheService != null)
  		{
			CacheStatus status = audioCacheService.getStatus(fileName);
			setStatusFromCache(status);
  		}
  	}

  	/**
  	 * Toggled by blinkTimer after every run. Its phase is not reset on start, so a blink can begin
  	 * either visible or hidden.
  	 */
  	private boolean blinkVisible;
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Each download, delete or cancel item calls the cache service directly when bound, and
		// otherwise sends the matching AudioCache intent. Cancel has no intent path, so it does
		// nothing while unbound.
		switch (item.getItemId())
		{
            case CONTEXT_MENU_PLAY_IN_BACKGROUND:
            {
            	if (playlist != null)
            	{
                    AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem == null)
            		{
            			return true;
            		}            	
            		
                    // Each download-and-play request gets a fresh notification id. The pending
                    // intent is built for this playlist and index and handed to the cache service
                    // along with the download.
                    int notificationId = NotificationIds.next();
            		PendingIntent pendingIntent = Podcast37563.getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, notificationId);            		

            		// Call the service method directly for faster response.
            		if (audioCacheService != null)
            		{
                        audioCacheService.downloadFile(getCurrentFileUrl(), false, true, pendingIntent);
            		}
            		else
            		{
	                    // Otherwise fire the download startup intent
						Intent serviceIntent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                    serviceIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", getCurrentFileUrl());
	                    serviceIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", true);
	                    serviceIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(serviceIntent);
	                }
            		getActivityTitleForAnalytics();
            	}
                return true;
            }
			case CONTEXT_MENU_DOWNLOAD_FOR_OFFLINE:
				// Call the service method directly for faster response.
				if (audioCacheService != null)
				{
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
				}
				else
				{
                    // Otherwise fire the download startup intent
					Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", false);
					startService(intent);
                }
				
				return true;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
            	if (audioCacheService != null)
            	{
                    audioCacheService.cancelDownload(getCurrentFileUrl());
            	}
				return true;

			case CONTEXT_MENU_STREAM:
	        	playTrack(PlaybackSource.STREAM);
	            getActivityTitleForAnalytics();
				return true;

			case CONTEXT_MENU_PLAY:
	        	playTrack(playbackSource);
	            getActivityTitleForAnalytics();
				return true;

			case CONTEXT_MENU_PAUSE:
	        	if (isCurrentTrackPlaying())
	        	{
	        		pausePlayback();
	        	}
				return true;

			case CONTEXT_MENU_STOP:
				// Stop is sent when the service holds this playlist, even if it is on another
				// track.
				if (isPlayingPlaylist())
		        {
					Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					this.startService(intent);
		        }
				return true;

			case CONTEXT_MENU_REWIND:
				// Rewind seeks the service to 0 and clears the progress of the playlist's current
				// item, which may be another track. The visible bar resets only when this track is
				// the one loaded.
				if (isPlayingPlaylist())
		        {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.url, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);				
			    		setCurrentTime("0:00");
					}
		        }
				return true;
				
			case CONTEXT_MENU_DELETE:
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentFileUrl());
				}
	            else
	            {
	                Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", getCurrentFileUrl());
	                startService(intent);
	            }					
	            return true;
		}
		return super.onContextItemSelected(item);
	}
	
    // Buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * These views are cached lazily by their setters. onStop clears statusText and seekBar so they
     * are found again after a restart.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;

    @Override
	protected boolean getHandleCustomWindowColor()
	{
		// Colors are applied in applyToolbarColor(), so tell the base class not to.
		return false;
	}

    @Override
	protected boolean isDetailActivity()
	{
		// Always true for this screen.
		return true;
	}
	
	@Override
    protected boolean isToolbarEnabled()
    {
    	return true;
    }

	// Set the layout for this activity
    @Override
	protected void setContentView()
    {
    	setContentView(R.layout.audio_episode_main);
    }

	@Override
	protected boolean isParentReachable()
	{
		// The result comes from the shared static checker, passing a fixed style name.
		return parentReachChecker.isReachable(this, "material");
	}
	
    @Override
	public String[] getParentClassNamesArray()
    {
        // The array resource lists the parent class names this screen reports.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
	{
        // -1 means no swatch colour, which leaves the backgrounds untouched. applyToolbarColor is
        // still called with the dark colour, so a -1 there falls back to the theme's contrast
        // colour.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }

            linearLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(primaryDarkColor);
	}

	// Handle the onCreate activity creation callback
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // Order matters: the control layout is inflated before play and pause are looked up,
        // because those views come from it.
        super.onCreate(savedInstanceState);

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37563_activity_title);

        // Inflate the playback controls into their placeholder.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated view keeps the id from its own layout. If
        // inflation returns null, the stub is hidden.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering play, pause and their container lets a long press open the context menu
            // built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Resolved only once per instance, because the field starts at -1 and is not reset.
        if (activityId == -1)
    	{
    		activityId = ActivityHelper.getActivityIndex(this, "quran.tilawatequran.islamsobhimp3.Podcast37563");
    	}
    	
        // Only the index is saved in the bundle. onStart loads it once a playlist is available,
        // because trackIndex is no longer -1.
        if (savedInstanceState != null)
        {
            // Load the current track index
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }
        
        if (playlist != null && trackIndex == -1)
        {
        	Intent intent = getIntent();
        	if (intent != null)
        	{
        		// Without a saved state get the track to load from the intent.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                
                // Get the current playlist.
                playlist = Podcast37563_PlaylistManager.getCurrentPlaylist();

                // Initialize the activity with the new playlist.
                loadTrack(index);
            }
        }

        // The same container is used again in onDelayedAdLoad.
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, mainLayout);
		
        // While this screen is in front, the volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tints the controls from the theme until onToolbarSwatchReady supplies a colour.
        applyToolbarColor(-1);
    }

	@Override
	public void onDelayedAdLoad()
	{
		// Loads ads into the same contentAdLayout container that onCreate used.
		super.onDelayedAdLoad();
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, mainLayout);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	if (gotoTrackItem != null)
    	{
    		// Go-to is shown when the service holds this playlist and the playlist's current index
    		// exists and differs from the shown track.
    		if (playlist != null && audioService != null)
    		{
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
    		}
    		else
    		{
    			gotoTrackItem.setVisible(false);
    		}
    	}
		
    	// Unlike updateMenuItems, the cancel item here uses isQueuedOrDownloading, so a queued
    	// download can also be cancelled from the options menu.
    	if (offlineEnabled && audioCacheService != null && playlist != null)
    	{
    		String fileName = getCurrentFileUrl();
    		AudioItem item = playlist.getItem(trackIndex);

    		boolean allowOffline = item != null && item.isRemote() && !audioCacheService.hasFile(fileName);

            if (downloadItem != null)
            {
                downloadItem.setVisible(allowOffline && canDownload(fileName));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(allowOffline && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(audioCacheService.hasFile(getCurrentFileUrl()));
            }
    	}
    	else
		{
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
		}

        return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Returns at once if the framework passes a null menu.
		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a cache service or a playlist, the menu holds only its header title.
		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			boolean allowOffline = item != null && item.isRemote() && !audioCacheService.hasFile(getCurrentFileUrl());

			// A remote file that is not cached offers the download entries when offlineEnabled
			// allows them. It also offers cancel while queued or downloading, and Stream unless
			// the status is streaming, downloading, downloaded, playing or paused. Pause and stop
			// appear for this track when it is active in the service.
			if (allowOffline)
			{
		    	if (offlineEnabled && canDownload(getCurrentFileUrl()))
		    	{
					addMenuItem(menu, CONTEXT_MENU_PLAY_IN_BACKGROUND, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_FOR_OFFLINE, R.string.audio_context_menu_download);
		    	}

		    	if (isQueuedOrDownloading(getCurrentFileUrl()))
				{
					addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
		    	
		    	CacheStatus status = getCacheStatus(getCurrentFileUrl());
		    	if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED)
		    	{
					addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}
	    	
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null)
			{
				// Not bound to the audio service yet, so only Play is offered.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				{
					addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				{
					// Show the Play command if the current track is not playing.
					addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears whenever the bar is past 0, even if another track is loaded in the
			// service.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.hasFile(getCurrentFileUrl()))
			{
				addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

	 	// References to these items are kept so that updateMenuItems, updateGotoTrackItem and
	 	// onPrepareOptionsMenu can change their visibility later.
	 	gotoTrackItem = menu.findItem(R.id.goto_current_track);
	 	downloadItem = menu.findItem(R.id.download);
	 	cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
	 	{
            MenuItem shareItem = menu.findItem(R.id.share);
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
        
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        Intent intent;
		switch (item.getItemId())
		{
            case R.id.rewind:
        		if (isPlayingPlaylist())
		        {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.url, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);				
			    		setCurrentTime("0:00");
					}
		        }
	            return true;

            // Shows the playlist's current track, or a toast when there is no playlist or no
            // current index. Every path sets messageId before the toast.
            case R.id.goto_current_track:
            	int messageId = 0;
            	
                if (playlist != null)
                {
	            	int index = playlist.getCurrentIndex();
	                if (index != -1)
	                {
	                	loadTrack(index);
	                	return true;
	                }
	                else
	                {
		            	messageId = R.string.no_current_track;
	                }
                }
                else
                {
	            	messageId = R.string.error_no_playlist;
                }
                
	            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                
	            return true;

                
            case R.id.stop:
        		if (isPlayingPlaylist())
		        {
					Intent playerIntent = new Intent("quran.tilawatequran.islamsobhimp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					this.startService(playerIntent);
		        }

        		return true;
        		
            case R.id.delete:
            	if (audioCacheService != null)
            	{
                    audioCacheService.deleteFile(getCurrentFileUrl());
            	}
                else
                {
                    Intent deleteIntent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", getCurrentFileUrl());
    				this.startService(deleteIntent);
                }
            	
            	return true;
            
            case R.id.download:
            	if (audioCacheService != null)
            	{
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
            	}
                else
                {
					Intent downloadIntent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", false);
    				this.startService(downloadIntent);
                }
            	
            	return true;
            
            case R.id.cancel_download:
            	if (audioCacheService != null)
            	{
                    audioCacheService.cancelDownload(getCurrentFileUrl());
            	}
            	
            	return true;
            
            case R.id.share:
            	// The shared text is "title (artist, album, date) url", with missing parts left
            	// out. For example, title T, artist A and album B give "T (A, B) url". A date that
            	// DateParser cannot parse adds nothing, and with a playlist but no item at
            	// trackIndex the shared name is empty.
            	String trackInfo = "";
		    	String activityName = getTitle().toString();
		    	if (playlist != null)
    			{
                    AudioItem audioItem = playlist.getItem(trackIndex);
                	if (audioItem != null)
                    {
                		trackInfo = audioItem.title;
                		
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if (hasArtist || hasAlbum || hasDate)
                        {
                            trackInfo += " (";
                            if (hasArtist)
                            {
                                trackInfo += artist;
                                if (hasAlbum)
                                {
                                    trackInfo += ", " + album;
                                }
                                if (hasDate)
                                {
                                	Date podcastDate = DateParser.parse(date);
                    				if (podcastDate != null)
                    				{
	                            		trackInfo += ", " + DateUtils.formatDateTime(this, podcastDate.getTime(),
	                            				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    				}
                                }
                            }
                            else if (hasAlbum)
                            {
                                trackInfo += album;
                                if (hasDate)
                                {
                                	Date podcastDate = DateParser.parse(date);
                    				if (podcastDate != null)
                    				{
	                            		trackInfo += ", " + DateUtils.formatDateTime(this, podcastDate.getTime(),
	                            				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    				}
                                }
                            }
                            else if (hasDate)
                            {
                            	Date podcastDate = DateParser.parse(date);
                				if (podcastDate != null)
                				{
	                        		trackInfo += DateUtils.formatDateTime(this, podcastDate.getTime(),
	                        			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                				}
                            }

                            trackInfo += ")";
                        }

                        trackInfo += " ";
                        trackInfo += audioItem.url;
                    }
                	activityName = trackInfo;
    			}

		    	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		    	sharingIntent.setType("text/plain");
		    	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, activityName));
		    	startActivity(sharingIntent);
                return true;
                
            case R.id.preferences:
            	// Preferences open in their own screen; onStart reads the play mode again when the
            	// user returns.
            	intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	// Hook the onNewIntent activity callback so we can change the displayed track accordingly
	@Override
	public void onNewIntent(Intent intent)
	{
		// Ignores a null intent. The playlist is replaced only when the manager has one, and an
		// index of -1 keeps the track already shown.
		if (intent == null)
		{
			return;
		}
			
		setIntent(intent);
		Playlist newPlaylist = Podcast37563_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null)
		{
			playlist = newPlaylist;
		}
		
		// Get the track to load.
        int index = intent.getIntExtra("TRACK_INDEX", -1);

        // Initialize the activity with the incoming intent.
        if (index != -1)
        {
            loadTrack(index);
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Only trackIndex is saved; onCreate reads it back under the "Track" key.
		super.onSaveInstanceState(outState);

		// Store the track in the incoming Bundle so we can restore state later.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Always returns this podcast's activity title string.
		return getString(R.string.Podcast37563_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public void onStart()
	{
		// Loads the track first, then reads the play mode, binds both services, registers the
		// receivers and refreshes the seek bar. Binding is asynchronous, so on a first start
		// loadTrack runs with both services null and the connection callbacks repeat the status
		// work later.
		super.onStart();

        // Get the current playlist
        if (playlist == null)
        {
        	playlist = Podcast37563_PlaylistManager.getCurrentPlaylist();
        }

        // Initialize the activity
        if (playlist != null)
        {
        	// A known index, either restored or kept from an earlier start, comes first. Otherwise
        	// the index from the launch intent is used, and -1 loads nothing.
        	if (trackIndex != -1)
        	{
                loadTrack(trackIndex);
        	}
        	else
        	{
	        	Intent intent = getIntent();
	        	if (intent != null)
	        	{
	        		// Get the track to load from the intent.
	                int index = intent.getIntExtra("TRACK_INDEX", -1);

	                if (index != -1)
	                {
	                    loadTrack(index);
	                }
	        	}
        	}
        }

        playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        
        // Bind to the audio service if not already bound
        if (!audioServiceBound && !audioBindPending)
        {
            // Prevent double-binding
        	audioBindPending = true;
        	
			// The audio service is only bound here, not started. startService is called later in
			// startAudioService when playback begins, with the same player type 2.
			Intent intent;
			
			intent = new Intent("quran.tilawatequran.islamsobhimp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Send the player type to the audio service
			intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PLAYER_TYPE", 2);

			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind the cache service
        if (!cacheServiceBound && !cacheBindPending)
        {
        	// Prevent double-binding
        	cacheBindPending = true;

       	 	// The cache service is started as well as bound, so a download can outlive this
       	 	// screen. BIND_IMPORTANT gives it the priority of a foreground client.
       	 	Intent intent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
       	 	startService(intent);

       	 	this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound)
        {
        	// If already bound, no connection callback will come, so the cache file names are set
        	// here instead.
        	if (audioCacheService != null)
        	{
        		audioCacheService.setCurrentFileName("audio_cache.dat");

        		audioCacheService.openFile("Podcast37563_cache.dat");
        	}
        }

        // Create our broadcast receivers
        if (audioReceiver == null)
        {
        	// Each filter lists exactly the actions its receiver tests. CATEGORY_DEFAULT is added
        	// to each filter.
        	IntentFilter audioIntentFilter= new IntentFilter("quran.tilawatequran.islamsobhimp3.broadcast.STATE_CHANGED");
        	audioIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	audioIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.POSITION_CHANGED");
        	audioIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.TRACK_CHANGED");
        	audioIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null)
        	{
        		broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
        	}
    	}

		if (downloaderReceiver == null)
        {
        	IntentFilter downloadIntentFilter = new IntentFilter("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.DOWNLOADED");
        	downloadIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.PROGRESS");
        	downloadIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.CANCELLED");
        	downloadIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.ERROR");
        	downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
        	if (downloaderReceiver != null)
        	{
        		broadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
        	}
        }
        
        if (cacheReceiver == null)
        {
        	IntentFilter cacheIntentFilter = new IntentFilter("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.STATUS_CHANGE");
        	cacheIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        	cacheIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DELETED");
        	cacheIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.LOADED");
        	cacheIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADING");
        	cacheIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.CANCELLED");
        	cacheIntentFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ERROR");
        	cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null)
	        {
	        	broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
	        }
        }
        
        // Runs once more at the end. It returns early unless the audio service is already bound,
        // as it is on a first start.
        updateSeekBar();
  	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
        super.onPause();
    }	
    
	@Override
	public void onStop()
	{
        super.onStop();
		
        // Runs before the unbinds below, while audioCacheService still refers to the bound
        // service.
        AudioCacheService.requestSaveIfChanged(this, audioCacheService);
        
        // Unbind from the AudioService, also while its bind is still waiting for the callback
        if (audioServiceBound || audioBindPending)
        {
            // A pending bind is also released, because bindService registered the connection even
            // though no callback has arrived yet.
            this.unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        // Unbind from the AudioCacheService
        if (cacheServiceBound || cacheBindPending)
        {
            this.unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        
        // After this point no broadcasts reach the stopped screen; onStart creates and registers
        // new receivers.
        if (audioReceiver != null)
        {
        	broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
        	broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
        	broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // The cached views are dropped so the lazy lookups find them again after restart.
        statusText= null;
        seekBar = null;
  	}
	
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

  	private void updateFromService()
  	{
  		// Sets the controls from the service's current state instead of from a broadcast, using
  		// the same per-state steps as the STATE_CHANGED handler. It does nothing while the service
  		// is unbound, and the play button reflects isPlaying for whatever the service holds.
  		if (audioService != null)
        {
            // Update the play/pause buttons
			updatePlayControls(audioService.isPlaying());
        
    		PlaybackState state = audioService.getPlaybackState();
	        // PLAYING falls back to the cache's own status when it has one, and STOPPED likewise.
	        if (state == PlaybackState.Playing)
	        {
	        	// Show the current progress
            	updateSeekBar();

            	stopStatusBlink();

            	String fileName = getCurrentFileUrl();
            	CacheStatus status = getCacheStatus(fileName, CacheStatus.PLAYING);
		        setStatusFromCache(status);
	        }
	        else if (state == PlaybackState.Paused)
	        {
	        	startStatusBlink();

	        	setStatusFromCache(CacheStatus.PAUSED);
	        }
	        else if (state == PlaybackState.Stopped)
	        {
	        	resetProgress();

	            stopStatusBlink();

            	String fileName = getCurrentFileUrl();
            	CacheStatus status = getCacheStatus(fileName, CacheStatus.STOPPED);
		        setStatusFromCache(status);
            }
            else if (state == PlaybackState.Preparing)
            {
                stopStatusBlink();
                // If we're streaming show "Buffering..." status
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasFile(item.url)))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
  	}

    /**
     * Sets the bar to 0 and the time to 0:00. The bar is found lazily and skipped if missing, but
     * the time text is always set.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
}
