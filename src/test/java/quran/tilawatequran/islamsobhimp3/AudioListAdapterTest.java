/*
 * Checks that AudioListAdapter binds playlist tracks into RecyclerView rows and passes taps and
 * long presses to whichever listener pair it is given. showList attaches a new RecyclerView with a
 * vertical LinearLayoutManager to the activity and runs a fixed-size layout pass. text reads a
 * TextView from a row that has been laid out. Both listener classes append to the shared events
 * list, so one ordered record covers two adapters built with different row layouts and listener
 * interfaces.
 */
package quran.tilawatequran.islamsobhimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {
    /**
     * Shared by both inner listener classes; the final assertion checks its entries in the order
     * the clicks were made.
     */
    private final List<String> events = new ArrayList<String>();

    /** Listens as Podcast37563 does. */
    private class EpisodeList implements AudioViewHolder.ItemClickListener, AudioViewHolder.ContextMenuListener {
        @Override public void openEpisode(int position) { events.add("open " + position); }
        @Override public void populateContextMenu(ContextMenu menu, int position) { events.add("menu " + position); }
    }

    /** Listens as Audio542678 does. */
    private class TrackList implements ListItemEvents.ItemClickListener, ListItemEvents.ContextMenuListener {
        @Override public void onItemClick(int position) { events.add("play " + position); }
        @Override public void onCreateContextMenu(ContextMenu menu, int position) { events.add("track menu " + position); }
    }

    /**
     * Replaces the activity's content with the new list, so a second call leaves only the latest
     * recycler on screen.
     */
    private static RecyclerView showList(Activity activity, RecyclerView.Adapter adapter) {
        RecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        return layOut(recycler);
    }

    /**
     * RecyclerView creates and binds its child rows only during layout, so without this exact 480
     * by 1600 measure and layout pass getChildAt would have no rows to return.
     */
    private static RecyclerView layOut(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    /**
     * The row is the child's position among the laid-out views, and the id is looked up inside
     * that row only.
     */
    private static String text(RecyclerView recycler, int row, int id) {
        return ((TextView) recycler.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheItemsAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.withResources(activity, R.array.Audio542678_track_files, R.array.Audio542678_track_titles,
                R.array.Audio542678_track_descriptions, R.array.Audio542678_track_types);
        final Playlist playlist = builder.build();
        // Marking track 1 current and playing is what makes row 1 activated with status Playing,
        // while row 0 stays unactivated with an empty status.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        // Reports only track 2 as downloading, with progress 61000; the assertion expects this
        // shown as 1:01, that is 61000 milliseconds read as 61 seconds, one minute and one second.
        CacheController cache = new CacheController() {
            @Override public CacheItem.CacheStatus getStatus(String url) {
                return url.equals(playlist.getUrl(2)) ? CacheItem.CacheStatus.DOWNLOADING : CacheItem.CacheStatus.READY;
            }
            @Override public int getProgress(String url) {
                return url.equals(playlist.getUrl(2)) ? 61000 : 0;
            }
        };

        RecyclerView recycler = showList(activity, new AudioListAdapter(activity, new EpisodeList(), new EpisodeList(),
                playlist, null, R.layout.podcast_list_row_podcast37563));
        assertEquals(5, recycler.getChildCount());
        assertEquals("Surah Al-Ikhlas", text(recycler, 1, R.id.row_title));
        assertEquals("Recitation of Surah Al-Ikhlas", text(recycler, 1, R.id.row_description));
        assertEquals("Playing", text(recycler, 1, R.id.row_status));
        assertTrue(recycler.getChildAt(1).isActivated());
        assertFalse(recycler.getChildAt(0).isActivated());
        assertEquals("", text(recycler, 0, R.id.row_status));

        ((AudioListAdapter) recycler.getAdapter()).setCacheController(cache);
        layOut(recycler);
        assertEquals("Downloading 1:01", text(recycler, 2, R.id.row_status));

        // A tap on row 2 and a long press on row 3 reach EpisodeList as open 2 and menu 3.
        recycler.getChildAt(2).performClick();
        recycler.getChildAt(3).performLongClick();
        // A second adapter over the same playlist with TrackList listeners and another row layout;
        // its long press on row 4 and tap on row 0 add track menu 4 and play 0.
        recycler = showList(activity, new AudioListAdapter(activity, new TrackList(), new TrackList(), playlist, null,
                R.layout.audio_list_row_audio542678));
        recycler.getChildAt(4).performLongClick();
        recycler.getChildAt(0).performClick();
        assertEquals("[open 2, menu 3, track menu 4, play 0]", events.toString());
    }
}
