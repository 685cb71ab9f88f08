package quran.tilawatequran.islamsobhimp3;

/**
 * What the track lists read from the download cache for a track's URL.
 */
public interface CacheController {
    CacheItem.CacheStatus getStatus(String url);

    int getProgress(String url);
}
