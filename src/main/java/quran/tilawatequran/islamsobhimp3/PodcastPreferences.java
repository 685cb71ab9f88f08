/*
 * Activity that hosts the podcast preference screen as a fragment under a toolbar with an up
 * button, and offers a static helper that reads the default play mode from the default shared
 * preferences.
 */
package quran.tilawatequran.islamsobhimp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences
        extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when there are no preferences or the key is unset. A stored value that is not
     * a PlaybackSource constant name makes valueOf throw IllegalArgumentException.
     */
    public static PlaybackSource getDefaultPlayMode(Context context) {
        PlaybackSource defaultValue = PlaybackSource.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            defaultValue = PlaybackSource.valueOf(
                    sharedPreferences.getString("DEFAULT_PLAY_MODE", PlaybackSource.STREAM.name()));
        }
        return defaultValue;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.podcast_preferences_layout);
        // Inserts the preference fragment into the layout's content container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            // The toolbar becomes the action bar only if the layout contains one.
            setSupportActionBar(this.toolbar);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.show();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up button closes this screen.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdLoader.release is called each time this activity stops.
        AdLoader.release(this);
    }
}
