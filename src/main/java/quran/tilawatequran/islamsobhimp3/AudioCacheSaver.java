/*
 * Saves an in-memory cache map to its file as a foreground IntentService and reports the result
 * with a local broadcast. The static write method is shared with AudioCacheUpdater, and so is
 * startForeground, which both services call from onCreate. write must produce exactly what
 * AudioCacheLoader.read expects.
 */
package quran.tilawatequran.islamsobhimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the AudioCacheMap registered under a cache file's name to that file in the app's files,
 * in the form AudioCacheLoader reads, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        Map<String, CacheItem> entries;
        // The map is copied while holding its lock, so writing to disk does not hold the lock and
        // is not disturbed by other threads changing the map. The copy keeps the map's order,
        // least recently used first.
        synchronized (map) {
            entries = new LinkedHashMap<String, CacheItem>(map.items);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                // The status is stored by name, because the loader converts it back with
                // CacheStatus.valueOf.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        finally {
            out.close();
        }
    }

    /**
     * Started with startForegroundService, so it shows a notification on AudioCacheService's
     * channel while it works.
     */
    static void startForeground(android.app.Service service) {
        service.startForeground(NotificationIds.next(), new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Calling this in onCreate puts the service in the foreground before onHandleIntent starts
        // work, which a service started with startForegroundService has to do soon after it
        // starts.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The action starts as ERROR and changes to SAVED only after write succeeds, so a name
        // with no registered map is reported as ERROR and its file is left untouched.
        Intent result = new Intent("quran.tilawatequran.islamsobhimp3.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("quran.tilawatequran.islamsobhimp3.extra.FILENAME", filename);
        try {
            if (map != null) {
                write(this, filename, map);
                result.setAction("quran.tilawatequran.islamsobhimp3.AudioCacheSaver.broadcast.SAVED");
            }
        }
        catch (IOException e) {
            // The failure is only logged here; the ERROR broadcast is still sent below.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
