package quran.tilawatequran.islamsobhimp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out fresh ids for notifications and PendingIntent request codes.
 */
public class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
