/*
 * Reads one cache file into an AudioCacheMap and announces the outcome with a local broadcast. The
 * static read method is also used by AudioCacheUpdater, and it decodes exactly the layout that
 * AudioCacheSaver.write produces, so the two must change together.
 */
package quran.tilawatequran.islamsobhimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import quran.tilawatequran.islamsobhimp3.CacheItem.CacheStatus;

/**
 * Reads a cache file from the app's files into a new AudioCacheMap, registers it under the file's
 * name with AudioCacheService and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The file holds the entry count, then for each entry its URL, file path, file flag, status
     * name and progress.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Entries are put in file order, so the last one read becomes the most recently used. If
        // the file holds more entries than the default size, the earliest entries are dropped
        // while reading, and the file of a dropped downloaded entry is deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A count of zero or less gives an empty map. A file that ends early throws
            // EOFException, which is an IOException, so the caller reports ERROR.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as an IOException.
                item.status = CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME", filename);
        // The flag is passed back unchanged so the receiver knows what to do with the registered
        // map; this service does not act on it.
        result.putExtra("quran.tilawatequran.islamsobhimp3.extra.MERGE_AND_DELETE", intent.getBooleanExtra("quran.tilawatequran.islamsobhimp3.extra.MERGE_AND_DELETE", false));
        try {
            // The map is registered only after the whole file has been read.
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            result.setAction("quran.tilawatequran.islamsobhimp3.AudioCacheLoader.broadcast.LOADED");
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch has to come first;
            // a missing file gets its own action instead of ERROR.
            result.setAction("quran.tilawatequran.islamsobhimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        }
        catch (IOException e) {
            result.setAction("quran.tilawatequran.islamsobhimp3.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
