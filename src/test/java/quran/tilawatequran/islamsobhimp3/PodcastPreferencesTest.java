/*
 * Opens the preferences screen, checks that the play mode starts as STREAM, picks the list's
 * second entry the way its dialog would, and expects both the shown summary and getDefaultPlayMode
 * to change to the download mode.
 */
package quran.tilawatequran.islamsobhimp3;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void choosingAPlayModeStoresItAndShowsItsEntry() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(PlaybackSource.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // What the list dialog does when the user picks the second entry.
        String value = playMode.getEntryValues()[1].toString();
        // The value is stored only if the change listener accepts it, which is the order
        // ListPreference's own dialog follows.
        if (playMode.callChangeListener(value)) {
            playMode.setValue(value);
        }

        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlaybackSource.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
    }
}
