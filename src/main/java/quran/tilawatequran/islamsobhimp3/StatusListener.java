package quran.tilawatequran.islamsobhimp3;

/**
 * Told when the cache status of a track's URL changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
