/*
 * Marks a downloaded file in a cache file's entries and writes the file again, running in the
 * foreground like AudioCacheSaver. The map already in memory is used if there is one; otherwise
 * the map is read from disk, and a missing file starts a new empty map. The changed map is saved
 * with AudioCacheSaver.write.
 */
package quran.tilawatequran.islamsobhimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import quran.tilawatequran.islamsobhimp3.CacheItem.CacheStatus;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one, and
 * reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.KEY");
        Intent result = new Intent("quran.tilawatequran.islamsobhimp3.AudioCacheUpdater.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied into the result, so the receiver gets the key,
        // the path and the file name back.
        result.putExtras(intent.getExtras());
        try {
            // A map still held in memory is updated, so a later save of it keeps the download.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e) {
                    // A file that does not exist yet is not an error: a new map with the default
                    // size is filled and written out.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.PATH"));
            map.setFileFlag(key, true);
            // If the map has a statusListener, it is called only when the status actually changes.
            map.setStatus(key, CacheStatus.DOWNLOADED);
            // If reading or writing fails with any IOException other than a missing file, the
            // catch below turns the broadcast into ERROR.
            AudioCacheSaver.write(this, filename, map);
        }
        catch (IOException e) {
            e.printStackTrace();
            result.setAction("quran.tilawatequran.islamsobhimp3.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
