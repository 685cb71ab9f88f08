/*
 * Pins the text output of TimeFormatter and DateParser with worked values.
 */
package quran.tilawatequran.islamsobhimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FormattersTest {

    @Test
    public void timesAreMinutesAndTwoDigitSeconds() {
        // Seconds are truncated, not rounded: 9999 ms is 9 s and shows 0:09. Minutes do not roll
        // into hours, so 4500000 ms shows 75:00. formatDuration takes seconds: 125 s is 2:05.
        assertEquals("0:00", TimeFormatter.formatTime(0));
        assertEquals("0:09", TimeFormatter.formatTime(9999));
        assertEquals("1:23", TimeFormatter.formatTime(83000));
        assertEquals("75:00", TimeFormatter.formatTime(4500000));
        assertEquals("2:05", TimeFormatter.formatDuration(125));
    }

    @Test
    public void downloadTextsShowSizesAndTheBarTakesKibibytes() {
        Context context = RuntimeEnvironment.getApplication();
        // Sizes use decimal units, 1500000 bytes as 1.50 MB, and a count under a kilobyte stays in
        // bytes.
        assertEquals("Downloading 1.50 MB of 3.00 MB",
                TimeFormatter.formatByteProgress(context, 1500000, 3000000, "Downloading %1$s of %2$s"));
        assertEquals("Downloading 512 B", TimeFormatter.formatByteCountText(context, 512, "Downloading %1$s"));
        // Sizes past an int's range still fit a ProgressBar.
        assertEquals(4194304, TimeFormatter.scaleBytes(4294967296L));
    }

    @Test
    public void feedDatesParseAndOtherTextIsNull() {
        // Each string below names the same instant, built in UTC with all other fields cleared
        // first, so only the formats differ.
        Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expected.clear();
        expected.set(2003, Calendar.JUNE, 10, 4, 0, 0);
        long time = expected.getTimeInMillis();
        assertEquals(time, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        // 06:00 at +0200 and 05:00 at +01:00 both come to 04:00 UTC; the second of these also
        // shows that surrounding spaces are ignored.
        assertEquals(time, DateParser.parse("10 Jun 2003 06:00:00 +0200").getTime());
        assertEquals(time, DateParser.parse("2003-06-10T04:00:00Z").getTime());
        assertEquals(time, DateParser.parse(" 2003-06-10T05:00:00+01:00 ").getTime());
        // Text that is not a date, and null, give null rather than an exception.
        assertNull(DateParser.parse("soon"));
        assertNull(DateParser.parse(null));
    }
}
