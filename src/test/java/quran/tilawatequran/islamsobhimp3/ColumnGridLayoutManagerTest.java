/*
 * Checks that ColumnGridLayoutManager, built with 2, sets its span count from the RecyclerView's
 * laid-out width and keeps it when the view is detached and attached again.
 */
package quran.tilawatequran.islamsobhimp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * At mdpi one dp is one pixel, so the 900dp-wide configuration gives the RecyclerView 900 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h600dp-mdpi")
public class ColumnGridLayoutManagerTest {
    @Test
    public void spansFitTheReferenceWidthAndStayOnReattach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(layoutManager);
        parent.addView(recycler);
        // Runs the attach and layout work posted to the main looper, so width and span count are
        // set before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // 900 px wide against a reference of 600 px for 2 columns: 3 columns of 300 px fit best.
        assertEquals(900, recycler.getWidth());
        assertEquals(3, layoutManager.getSpanCount());

        // Removing and adding the same view goes through detach and reattach; the span count must
        // stay 3 after it.
        parent.removeView(recycler);
        parent.addView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layoutManager.getSpanCount());
    }
}
