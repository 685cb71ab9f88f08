package quran.tilawatequran.islamsobhimp3;

import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import quran.tilawatequran.islamsobhimp3.CacheItem.CacheStatus;

/**
 * The cache entries of one cache file, keyed by the track's URL. It keeps at most maxEntries
 * entries: the entry used longest ago is dropped first, and its file is deleted. The services that
 * load and save the file run on other threads, hence the synchronized methods.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxEntries) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded) {
                    boolean success = new File(item.fileName).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), item.fileName, success);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem getOrAdd(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheStatus.NONE;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes a URL key, or a path as stored in CacheItem.fileName, which is given back as it is.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : key != null ? key : "";
    }

    public synchronized String getCachedName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public String getCacheDirectory() {
        return new File(StorageChecker.context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * A path in the cache directory that no file has yet, so a download never lands on an earlier,
     * perhaps partial, file.
     */
    public String createTempPath(String url) {
        String name = URLUtil.guessFileName(url, null, null);
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        getOrAdd(key).fileName = path;
    }

    public synchronized void setFileFlag(String key, boolean downloaded) {
        getOrAdd(key).downloaded = downloaded;
    }

    public void setStatus(String key, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrAdd(key);
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        getOrAdd(key).progress = progress;
    }

    public void setProgressWithStatus(String key, int progress, CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * The other map's entries are added, and replace entries under the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }
}
