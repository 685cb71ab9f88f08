/*
 * Keeps a map of cached audio downloads for each cache file and drives the background services
 * that download, load, save and update that map, talking to them through local broadcasts. Public
 * methods and start-command actions act on the current map and start FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater. Four inner receivers take those
 * services' result broadcasts, update the map and send AudioCache events to the rest of the app.
 * Maps live in a static registry keyed by file name, so switching files saves the old map and
 * loads or reuses the new one. A count of unfinished downloads keeps the service in the
 * foreground, and when it drops to zero the map is saved if it changed.
 */
package quran.tilawatequran.islamsobhimp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import quran.tilawatequran.islamsobhimp3.CacheItem.CacheStatus;
import quran.tilawatequran.islamsobhimp3.FileDeleteTask.FileDeleteCallback;

public class AudioCacheService extends Service implements CacheController {

    /**
     * Name of the file the current map is saved under; empty until setCurrentFileName first runs.
     * Downloads carry it as AUDIO_CACHE_FILENAME, and each downloader result compares it back here
     * to tell whether the download belonged to this file.
     */
    private String currentFileName = "";

    /**
     * Turns FileDownloader results into map status updates, download tracking, notification
     * progress and AudioCache broadcasts. A result counts for this service when its
     * AUDIO_CACHE_FILENAME matches the current file or its URI is already in the current map.
     * onDestroy unregisters this receiver before it clears currentMap, so currentMap is set
     * whenever this runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra never counts as the current file, so such results depend on
            // the isCached test alone.
            boolean isCurrentFile = filename != null && filename.equals(currentFileName);
            if ("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.isCached(fromUri))) {
                    String toPath = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    // Adds the key to downloadingKeys again; the set ignores duplicates, so a key
                    // already added by downloadFile stays a single entry.
                    markDownloading(fromUri);
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADING");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", fromUri);
                    messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(messageIntent);
                }
            }
            if ("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.TO_PATH");
                        currentMap.setFileFlag(fromUri, true);
                        currentMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // The PendingIntent is fired as it is; if its creator has cancelled
                            // it, send throws CanceledException, which is ignored so the
                            // bookkeeping below still runs.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Must be read before the key is removed below: afterwards
                        // isPendingDownload would be false and this download would never give back
                        // its foreground count.
                        boolean hasPendingDownload = isCurrentFile || isPendingDownload(fromUri);
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (hasPendingDownload) {
                            releasePendingDownload();
                        }
                    }
                    // downloads for another cache file are recorded in that file
                    if (!isCurrentFile) {
                        // With a null or empty filename, requestDownloadedUpdate returns without
                        // doing anything. A URI that is cached in the current map but was
                        // downloaded for another file is recorded both in the block above and,
                        // through the updater, in that other file.
                        String toPath = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.TO_PATH");
                        requestDownloadedUpdate(filename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.isCached(fromUri)) {
                        long progressBytes = intent.getLongExtra("quran.tilawatequran.islamsobhimp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("quran.tilawatequran.islamsobhimp3.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.TO_PATH");
                        String basename = toPath != null ? getFileName(toPath) : "";
                        // Example: a TO_PATH of /x/cache/a.mp3 shows a.mp3. Both byte counts are
                        // narrowed to int for the bar, so 512000 of 1024000 bytes draws it half
                        // full; missing extras default to 0. The notification id is the one
                        // startForeground uses, so each update replaces the foreground
                        // notification in place.
                        Notification notification = getNotificationBuilder().setContentText(basename).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.isCached(fromUri)) {
                        currentMap.setStatus(fromUri, CacheStatus.CANCELLED);
                        Intent messageIntent = new Intent();
                        // Shares the AudioCache CANCELLED action with broadcastCancelled but
                        // carries FROM_URI instead of FILENAME, which is how listeners tell a
                        // cancelled download from a cancelled load or save.
                        messageIntent.setAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.CANCELLED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", fromUri);
                        broadcastManager.sendBroadcast(messageIntent);
                        // Gives back one foreground count when the download belongs to the current
                        // file or is still tracked. The key is dropped from tracking first, so a
                        // repeated result for the same URI no longer passes isPendingDownload.
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            if (downloadingKeys != null) {
                                downloadingKeys.remove(fromUri);
                                if (downloadingKeys.isEmpty()) {
                                    downloadingKeys = null;
                                }
                            }
                            releasePendingDownload();
                        }
                    }
                }
            }
            else if ("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.isCached(fromUri)) {
                        currentMap.setStatus(fromUri, CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE");
                        // With a message, the text travels in the ERROR_MESSAGE extra. Without one,
                        // the message is empty. FROM_URI names the download that failed.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ERROR");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE", errorMessage);
                            messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", fromUri);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                        else {
                            broadcastErrorMessage(fromUri, "");
                        }
                        // Same release as for a cancelled download: tracking for the URI ends and
                        // one foreground count is given back.
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            if (downloadingKeys != null) {
                                downloadingKeys.remove(fromUri);
                                if (downloadingKeys.isEmpty()) {
                                    downloadingKeys = null;
                                }
                            }
                            releasePendingDownload();
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles results from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. Its broadcasts name the URI as KEY and the path as PATH, and the foreground
     * count is given back only for keys still tracked in downloadingKeys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.islamsobhimp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // isPendingDownload being true proves downloadingKeys is non-null, hence no
                    // null check. Trace: a download for another file whose URI is not in the
                    // current map skips the FileDownloaderReceiver block and stays tracked, so it
                    // is released here; one the current map also holds was already released there,
                    // so this branch only broadcasts. Each download gives back its count once.
                    if (isPendingDownload(key)) {
                        downloadingKeys.remove(key);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                        broadcastDownloaded(key, toPath);
                        releasePendingDownload();
                    }
                    else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
            else if ("quran.tilawatequran.islamsobhimp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update releases a tracked key the same way but
                    // broadcasts nothing.
                    if (isPendingDownload(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        releasePendingDownload();
                    }
                }
            }
            else if ("quran.tilawatequran.islamsobhimp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        releasePendingDownload();
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Reacts to AudioCacheSaver results. Only a result whose FILENAME equals savingFileName is
     * handled, and results for any other name are ignored. Every handled outcome clears
     * savingFileName, which lets startSaver run again for that name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.islamsobhimp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only SAVED moves lastSaveTime, so after a cancelled or failed save,
                    // isChangedSinceSave stays true and the next saveIfChanged retries. It moves
                    // to the save's start, so a change made while the save ran is saved next time.
                    lastSaveTime = savingTime;
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.SAVED");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(messageIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("quran.tilawatequran.islamsobhimp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Reported through broadcastCancelled with FILENAME, the same way a cancelled
                    // load is reported.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("quran.tilawatequran.islamsobhimp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Reacts to AudioCacheLoader results. A MERGE_AND_DELETE result comes from openFile and folds
     * the loaded file into the current map; any other result comes from loadFile and only matters
     * while its name is still the current file or the one being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.islamsobhimp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("quran.tilawatequran.islamsobhimp3.extra.MERGE_AND_DELETE", false)) {
                        // mergeFileIntoMap returns false when no map is registered under the name
                        // or the name is the current file; then nothing is merged and no LOADED
                        // event goes out.
                        if (mergeFileIntoMap(filename)) {
                            // Stamping a change makes isChangedSinceSave true, so the merged
                            // entries are written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        // A load that finishes after the current file changed matches neither
                        // branch and is dropped, apart from clearing loadingFileName below. With
                        // mergeIfNew true, setCurrentFile merges the map used while the load ran
                        // into the registered one when the two differ.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    // Cleared whichever branch ran, so loadFile accepts this name again.
                    if (filename.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            }
            else if ("quran.tilawatequran.islamsobhimp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("quran.tilawatequran.islamsobhimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
                if (intent.getBooleanExtra("quran.tilawatequran.islamsobhimp3.extra.MERGE_AND_DELETE", false)) {
                    // Remembers the name in preferences so openFile never asks the loader for it
                    // again; no error is broadcast for a missing merge source.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("quran.tilawatequran.islamsobhimp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
                // Errors while merging are ignored; only a failed loadFile load is reported.
                if (!intent.getBooleanExtra("quran.tilawatequran.islamsobhimp3.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Millisecond stamps compared by isChangedSinceSave. lastChangeTime moves on each status
     * change in an attached map and on each handled load or merge. Both start at 0, so nothing
     * counts as changed until the first such event.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private int pendingDownloadCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose download is in flight. Every removal sets the field to null once the set is
     * empty, so null means no tracked downloads; isPendingDownload treats null as not tracked and
     * markDownloading creates the set again.
     */
    private Set<String> downloadingKeys;

    /**
     * Name the loader is working on; loadFile ignores a repeat request for it until a matching
     * loader result clears it.
     */
    private String loadingFileName;
    /**
     * Name being saved and the moment its save started; startSaver skips a second save of the same
     * name while this is set.
     */
    private String savingFileName;
    private long savingTime;
    private String pendingFileName = "";

    private LocalBroadcastManager broadcastManager;

    /**
     * The size handed to every AudioCacheMap this service creates, both the initial map and each
     * new file's map.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Static registry of maps by file name, shared across service instances and with other classes
     * through registerCacheMap and getCacheMap. Created on the first registration; as a
     * ConcurrentHashMap it can be read from other threads while this service writes.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private StatusListener externalListener;

    /**
     * Attached to each map this service creates or adopts; it turns a map's delete outcome into a
     * DELETED broadcast or an ERROR with a localized message naming the path. It is declared above
     * currentMap because field initializers run in order, so it is already set when currentMap is
     * built.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Every status change in an attached map stamps lastChangeTime, so the map is saved on the
     * next saveIfChanged. STATUS is sent as the enum name, for example DOWNLOADED. Declared after
     * currentMap, so onCreate attaches it rather than the field initializer.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.STATUS", status.name());
            intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    private void markDownloading(String key) {
        // Creates the set lazily, keeping the rule that an empty tracking set is stored as null.
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(key);
    }

    final boolean isPendingDownload(String key) {
        // Null-safe for both the set and the key, so a null URI passed through downloadFile or
        // onStartCommand simply reads as not pending.
        return downloadingKeys != null && key != null && downloadingKeys.contains(key);
    }

    /**
     * Every downloadFile call counts one. Calls that return early for an already cached file or
     * when storage is unavailable release it at once; a started download is released by its
     * DOWNLOADED, CANCELLED or ERROR result.
     */
    private void startForegroundNotification(Notification notification) {
        pendingDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void releasePendingDownload() {
        // Extra releases cannot drive the count negative: it is clamped at 0. Example: two
        // downloads start (count 2); the first finishes (1); the second finishes (0), the map is
        // saved if it changed and stopForeground(true) also removes the notification.
        pendingDownloadCount--;
        if (pendingDownloadCount <= 0) {
            pendingDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private static void markNotFound(Context context, String key) {
        // Flags live in the private AudioCacheService preferences under notfound_ plus the name
        // and are never cleared by this class; apply writes them in the background. Null or empty
        // names are ignored.
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + key, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String key) {
        boolean isMarkedNotFound = false;
        // Reads the flag written by markNotFound; false for null, empty or never-marked names.
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                isMarkedNotFound = sharedPrefs.getBoolean("notfound_" + key, false);
            }
        }
        return isMarkedNotFound;
    }

    private static String getFileName(String path) {
        String filename = "";
        // Returns the text after the last separator. A forward slash is looked for first, and a
        // backslash only when there is none. Examples: /a/b/c.mp3 gives c.mp3, a\b.mp3 gives
        // b.mp3, a name with no separator comes back unchanged, and null gives an empty string.
        if (path != null) {
            filename = path;
            int lastSlashPos = filename.lastIndexOf('/');
            if (lastSlashPos < 0) {
                lastSlashPos = filename.lastIndexOf('\\');
            }
            if (lastSlashPos >= 0) {
                filename = filename.substring(lastSlashPos + 1);
            }
        }
        return filename;
    }

    // *** cache service methods

    final void loadFile(String filename) {
        // Starts a plain load, whose LOADED result adopts the loaded map only if the name is still
        // current. A repeat request for the name already loading is ignored until its result
        // clears loadingFileName.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    public final void openFile(String filename) {
        // Starts a merge load of another file: its result is folded into the current map, then
        // that stored file is deleted and marked not found. Empty names, marked names and the
        // current file's own name start nothing. The name must not be null, since length is called
        // on it first.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME", filename);
            intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final void setCurrentFileName(String filename) {
        // Three cases: the same name does nothing; the first name ever set adopts that file's map,
        // merging in whatever was gathered before; any later switch first saves the current map
        // under the old name, then switches without merging. With currentMap null it switches
        // directly.
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(filename,  true);
                    return;
                }
                saveCurrentMap();
            }
            setCurrentFile(filename,  false);
        }
    }

    private void setCurrentFile(String filename, boolean mergeIfNew) {
        // A name with no registered map gets a fresh empty map that is registered at once and
        // filled by a loader started here; when that loader reports LOADED while the name is still
        // current, this method runs again with mergeIfNew true.
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            newMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            newMap.statusListener = statusListener;
            registerCacheMap(filename, newMap);
            loadFile(filename);
        }
        else {
            //  update local listeners
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            // Registered maps are static and can outlive the service that attached listeners to
            // them, so this instance's listeners are set again. The merge folds the map in use so
            // far into the adopted one.
            if (mergeIfNew && currentMap != null && newMap != currentMap) {
                newMap.mergeFrom(currentMap);
            }
        }
        currentMap = newMap;
        currentFileName = filename;
    }

    //  merges the current map into the registered map of the file, then deletes that file
    private boolean mergeFileIntoMap(String filename) {
        // Example: the current file is A and a map is registered under B. A's map is merged into
        // B's, which becomes the current map registered under A; the stored file B is deleted in
        // the background, B is marked not found and its registry entry removed. With an empty
        // currentFileName the merged map stays current but is registered under no name.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap intoMap = getCacheMap(filename);
            if (intoMap != null) {
                if (intoMap != null) {
                    intoMap.deleteListener = deleteListener;
                    intoMap.statusListener = statusListener;
                    if (intoMap != currentMap && currentMap != null) {
                        intoMap.mergeFrom(currentMap);
                    }
                    currentMap = intoMap;
                    registerCacheMap(currentFileName, currentMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete result is ignored.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                        }
                    });
                    task.execute(path);
                }
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    private void saveCacheFile(String filename) {
        // Always saves currentMap whatever name is given, so SAVE_CACHE with an explicit FILENAME
        // writes the current entries under that name.
        startSaver(filename, currentMap);
    }

    private void saveIfChanged() {
        // Saves under the current name; startSaver ignores the request while that name is empty.
        if (isChangedSinceSave()) {
            startSaver(currentFileName, currentMap);
        }
    }

    static void requestSaveIfChanged(Context context, AudioCacheService service) {
        // With a running instance it saves directly; otherwise it starts the service with
        // SAVE_CACHE and ONLY_IF_CHANGED and no FILENAME, so onStartCommand falls back to the
        // current file name.
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent cacheIntent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
        cacheIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.ONLY_IF_CHANGED", true);
        context.startService(cacheIntent);
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Skips null or empty names, a null map and a name already being saved. The map is
        // registered under the name before the saver starts, because the saver intent carries only
        // the name. startForegroundService is the call Android 8 and later allow for starting a
        // service from the background.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            saverIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME", filename);
            savingFileName = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    private void saveCurrentMap() {
        // Used by setCurrentFileName before switching away, so the outgoing map is saved under its
        // own name.
        registerCacheMap(currentFileName, currentMap);
        saveCacheFile(currentFileName);
    }

    final void requestDownloadedUpdate(String filename, String fromUri, String toPath, Intent intent) {
        // Nothing is sent unless all three strings are non-empty. The downloader's extras,
        // AUTOPLAY and AUTOPLAY_INTENT included, are copied first, and the three puts after them
        // override any extras of the same name.
        if (filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
            return;
        }

        Intent updateIntent = new Intent("quran.tilawatequran.islamsobhimp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUDIO_CACHE_FILENAME", filename);
        updateIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.KEY", fromUri);
        updateIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, updateIntent);
    }

    private boolean isChangedSinceSave() {
        // Strictly greater: a change stamped in the same millisecond as the start of a completed
        // save counts as saved. Example: change at 1000, save started at 1000, so 1000 > 1000 is
        // false.
        return lastChangeTime > lastSaveTime;
    }

    public static void registerCacheMap(String key, AudioCacheMap map) {
        // Null or empty keys are ignored; a null map removes the key, so registerCacheMap(name,
        // null) unregisters a file.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap map = null;
        // Null when the key is empty or unknown, or when nothing has been registered yet.
        if (key != null && key.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(key);
        }
        return map;
    }

    public final String getCacheDirectory() {
        String cacheDirectory = "";
        AudioCacheMap map = currentMap;
        if (map != null) {
            cacheDirectory = map.getCacheDirectory();
        }
        return cacheDirectory;
    }

    public final boolean downloadFile(String fromUri, boolean autoPlay) {
        return downloadFile(fromUri, false, autoPlay, null);
    }

    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // A URI already in flight returns true without taking a count or starting anything.
        // Otherwise a count is taken and the notification shown before the checks below, so each
        // path after this must give the count back once.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        AudioCacheMap map = currentMap;
        if (map != null && fromUri != null && fromUri.length() > 0) {
            // A file recorded in the map but missing on disk is downloaded again; overwrite skips
            // this check entirely.
            if (!overwrite && map.hasFile(fromUri)) {
                String toPath = map.getFilePath(fromUri);
                File cachedFile = new File(toPath);
                if (cachedFile.exists()) {
                    map.setStatus(fromUri, CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    releasePendingDownload();
                    // already downloaded
                    return true;
                }
            }
            if (StorageChecker.isStorageReady()) {
                // The temp path from createTempPath is stored in the map before the downloader
                // starts, and the same stored path is sent as TO_PATH. The downloader asks for
                // audio, is told to reject text/html, and its results name the file that was
                // current now, so they reach that file even if the current file changes before
                // they arrive.
                map.setStatus(fromUri, CacheStatus.QUEUED);
                java.io.File dir = new java.io.File(map.getCacheDirectory());
                dir.mkdirs();
                String path = map.createTempPath(fromUri);
                map.setFilePath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", fromUri);
                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TO_PATH", map.getFilePath(fromUri));
                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", autoPlay);
                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("quran.tilawatequran.islamsobhimp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                this.startService(intent);
                // Tracked only after the downloader is started; the DOWNLOADING result adds the
                // key again without effect.
                markDownloading(fromUri);
                return true;
            }
        }
        // No map, an empty URI or unavailable storage: the count taken above is given back, and
        // false tells the caller nothing was started.
        releasePendingDownload();
        return false;
    }

    public final boolean hasFile(String key) {
        // Each accessor below reads currentMap once into a local, so the null check and the call
        // use the same map even if currentMap is replaced meanwhile; with no map they return
        // false, an empty string, NONE, an empty item or -1.
        AudioCacheMap map = currentMap;
        return map != null && map.hasFile(key);
    }

    public final String getFilePath(String key) {
        AudioCacheMap map = currentMap;
        String filePath = "";
        if (map != null) filePath = map.getFilePath(key);
        return filePath;
    }

    public final String getCachedName(String key) {
        AudioCacheMap map = currentMap;
        String cachedName = "";
        if (map != null) cachedName = map.getCachedName(key);
        return cachedName;
    }

    public final boolean isCached(String key) {
        AudioCacheMap map = currentMap;
        return map != null && map.isCached(key);
    }

    @Override
    public final CacheStatus getStatus(String key) {
        AudioCacheMap map = currentMap;
        CacheStatus status = CacheStatus.NONE;
        if (map != null) status = map.getStatus(key);
        return status;
    }

    public final CacheItem getCacheItem(String key) {
        AudioCacheMap map = currentMap;
        CacheItem item = CacheItem.empty();
        if (map != null) item = map.getCacheItem(key);
        return item;
    }

    public final void setProgress(String key, int value) {
        AudioCacheMap map = currentMap;
        if (map != null) map.setProgress(key, value);
    }

    public final void setProgressWithStatus(String key, int value, CacheStatus status) {
        AudioCacheMap map = currentMap;
        if (map != null) map.setProgressWithStatus(key, value, status);
    }

    @Override
    public final int getProgress(String key) {
        AudioCacheMap map = currentMap;
        int progress = -1;
        if (map != null) progress = map.getProgress(key);
        return progress;
    }

    public final void setFileFlag(String key, boolean downloaded) {
        AudioCacheMap map = currentMap;
        if (map != null) map.setFileFlag(key, downloaded);
    }

    public final void setStatus(String key, CacheStatus status) {
        AudioCacheMap map = currentMap;
        if (map != null) map.setStatus(key, status);
    }

    public final void cancelDownload(String fromUri) {
        AudioCacheMap map = currentMap;
        // Only a QUEUED or DOWNLOADING entry in the current map is cancelled. The status is not
        // changed here; FileDownloaderReceiver sets CANCELLED when the downloader's CANCELLED
        // result arrives.
        if (map != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = map.getStatus(fromUri);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent(getApplicationContext(), FileDownloader.class);
                intent.setAction("quran.tilawatequran.islamsobhimp3.FileDownloader.action.CANCEL");
                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", fromUri);
                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("quran.tilawatequran.islamsobhimp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean deleteFile(String fromUri) {
        AudioCacheMap map = currentMap;
        if (map != null && fromUri != null && fromUri.length() > 0) {
            // Returns true once storage is ready and the map has the file, even when the path is
            // empty and nothing is deleted; the deletion itself finishes later. A file already
            // gone from disk is cleared from the map at once, without a DELETED broadcast.
            if (StorageChecker.isStorageReady() && map.hasFile(fromUri)) {
                final String path = map.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    final String key = fromUri;
                    File cachedFile = new File(path);
                    if (cachedFile.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
                            @Override
                            public void onFileDeleted(boolean success) {
                                // This uses the map captured above, which still holds the entry
                                // when the current file changed or the service is gone.
                                if (success) {
                                    map.setFileFlag(key, false);
                                    map.setStatus(key, CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        map.setFileFlag(key, false);
                        map.setStatus(key, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so the foreground notification from downloadFile and the progress
        // updates share one builder; the last setContentText and setProgress remain on it for the
        // next build. Channel audio_cache is the one onCreate creates on Android 8 and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastLoaded(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.LOADED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DOWNLOADED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", fromUri);
        messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(messageIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.DELETED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", fromUri);
        messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(messageIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", fromUri);
        messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(messageIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.CANCELLED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * ERROR_MESSAGE is empty and neither FROM_URI nor FILE is added, which marks a load or save
     * failure; download errors from broadcastErrorMessage carry both.
     */
    final void broadcastError() {
        Intent messageIntent = new Intent();
        messageIntent.setAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE", "");
        broadcastManager.sendBroadcast(messageIntent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("quran.tilawatequran.islamsobhimp3.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE and FROM_URI carry the same value, so listeners can read the failing key from
        // either extra.
        messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE", errorMessage);
        messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FILE", file);
        messageIntent.putExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI", file);
        broadcastManager.sendBroadcast(messageIntent);
    }

    // *** service base method overrides

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Runs once per instance, before any start command or bind is handled. On Android 8 and
        // later the channel must exist before startForeground posts to it; it is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        StorageChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing or EMPTY map and attaches statusListener, which the field initializer
        // could not pass because it is declared after currentMap.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentMap.statusListener = statusListener;
        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app reach it, and registering here means no result from a helper service started
        // later is missed.
        if (downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("quran.tilawatequran.islamsobhimp3.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, receiverFilter);
                // Clearing the in-flight names lets startSaver and loadFile run for any name in a
                // new instance.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("quran.tilawatequran.islamsobhimp3.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("quran.tilawatequran.islamsobhimp3.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("quran.tilawatequran.islamsobhimp3.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_NOT_STICKY a killed service is not restarted with a null intent; the action
        // is read below without a null check, so every start intent must carry an action.
        int mode = Service.START_NOT_STICKY;

        String action = intent.getAction();
        // START only makes sure the service exists; onCreate has already done the setup.
        if (action.equals("quran.tilawatequran.islamsobhimp3.AudioCache.action.START")) {
        }
        else if (action.equals("quran.tilawatequran.islamsobhimp3.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) filename = currentFileName;
            boolean saveIfChanged = intent.getBooleanExtra("quran.tilawatequran.islamsobhimp3.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged || isChangedSinceSave()) {
                saveCacheFile(filename);
            }
        }
        else if (action.equals("quran.tilawatequran.islamsobhimp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) filename = currentFileName;
            // loadFile likewise ignores a name that is still empty or already loading.
            loadFile(filename);
        }
        else if (action.equals("quran.tilawatequran.islamsobhimp3.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("quran.tilawatequran.islamsobhimp3.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD and DELETE mirror downloadFile and deleteFile for callers that start the
            // service instead of binding; a missing FROM_URI reaches them as null and is rejected
            // there.
            final String fromUri = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("quran.tilawatequran.islamsobhimp3.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("quran.tilawatequran.islamsobhimp3.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("quran.tilawatequran.islamsobhimp3.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FROM_URI");
            deleteFile(fromUri);
        }
        return mode;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result touches state being torn down.
        // Clearing savingFileName before saveIfChanged lets the final save start even if a save of
        // the same name was still running; that final save's SAVED result then has no receiver
        // here.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in the static registry after this instance is gone, so its listeners
        // are detached to stop it calling back into this service. With currentMap null, the
        // accessors return their empty defaults.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }
}
