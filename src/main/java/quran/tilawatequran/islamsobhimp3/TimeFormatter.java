package quran.tilawatequran.islamsobhimp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public class TimeFormatter {

    /** Milliseconds as "m:ss", e.g. 83000 as "1:23". */
    public static String formatTime(int millis) {
        int seconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Seconds as "m:ss". */
    public static String formatDuration(int seconds) {
        return formatTime(seconds * 1000);
    }

    /** The format with the bytes done and the total as sizes, e.g. "1.5 MB" and "3.0 MB". */
    public static String formatByteProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /** The format with a byte count as a size. */
    public static String formatByteCountText(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Byte counts in KiB, so that a ProgressBar can take them as ints. */
    public static int scaleBytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
