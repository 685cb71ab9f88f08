/*
 * Robolectric test of AndromoActivity's toolbar and Up navigation, through a small subclass that
 * names Audio542678 as its parent. start runs the activity through its full lifecycle, checks that
 * the layout and the toolbar-backed action bar exist and that a title set from a string resource
 * shows. The test then checks that a detail screen shows Up and finishes on the home item, while a
 * list screen shows no Up and keeps running.
 */
package quran.tilawatequran.islamsobhimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen as the app's screens write one: detail or not, with the parents they name. */
    public static class Screen extends AndromoActivity {
        /**
         * Static because Robolectric creates the instance itself; start sets it before the
         * activity is built, and isDetailActivity reads it.
         */
        static boolean detail;
        private static AndromoActivity.ParentReachChecker parentChecker = new AndromoActivity.ParentReachChecker();

        @Override protected String getActivityTitleForAnalytics() { return "Test"; }
        @Override protected String getActivityTypeForAnalytics() { return "Test"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override public String[] getParentClassNamesArray() { return new String[] {"quran.tilawatequran.islamsobhimp3.Audio542678"}; }
        @Override protected boolean isDetailActivity() { return detail; }
        @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected void setContentView() { setContentView(R.layout.audio_episode_main); }
    }

    private static Screen start(boolean detail) {
        Screen.detail = detail;
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The layout is set before onCreate returns and its toolbar is the action bar.
        assertNotNull(screen.findViewById(R.id.episode_header));
        assertNotNull(screen.getSupportActionBar());
        screen.setToolbarTitle(R.string.options_menu_preferences);
        // The options_menu_preferences string resolves to "Settings" in the default resources,
        // which shows setToolbarTitle resolved the id.
        assertEquals("Settings", screen.getSupportActionBar().getTitle().toString());
        return screen;
    }

    private static boolean showsUp(Screen screen) {
        // Tests the DISPLAY_HOME_AS_UP bit of the action bar's display options.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void aDetailScreenGoesUpToItsListAndAListScreenHasNoUp() {
        Screen episode = start(true);
        assertTrue(showsUp(episode));
        // On a detail screen the home item is handled, returning true, and closes the screen.
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(episode.isFinishing());

        Screen list = start(false);
        assertFalse(showsUp(list));
        MenuItem home = new RoboMenuItem(android.R.id.home);
        // The return value is not checked here; only that a list screen does not finish.
        list.onOptionsItemSelected(home);
        assertFalse(list.isFinishing());
    }
}
