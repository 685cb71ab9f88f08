/*
 * Shows the podcast preference screen and keeps each list preference's summary showing its chosen
 * entry. The change listener is registered in onResume and removed in onPause, so callbacks arrive
 * only while the screen is in front.
 */
package quran.tilawatequran.islamsobhimp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned in onCreatePreferences and used in onResume to set the first summary, before any
     * change event arrives.
     */
    private ListPreference playModePreference;

    /**
     * Runs from super.onCreate, once the preference manager is set up.
     */
    @Override
    public final void onCreatePreferences(Bundle bundle, String rootKey) {
        // Inflate the screen, swap it in and request a bind if it changed
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The cast requires the DEFAULT_PLAY_MODE entry in the XML to be a ListPreference.
        this.playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreatePreferences having already assigned playModePreference.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen give null, which fails the instanceof test; preferences of other
        // types are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
