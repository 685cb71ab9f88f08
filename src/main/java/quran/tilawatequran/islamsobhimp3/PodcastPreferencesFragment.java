package quran.tilawatequran.islamsobhimp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Must run after super.onCreate, because it uses the preference manager that onCreate sets up.
     */
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Inflate the screen, swap it in and request a bind if it changed
        PreferenceScreen screen = this.a.a(d_3, b());
        PreferenceManager manager = this.a;
        boolean b = false;
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            b = true;
        }
        if (b && screen != null) {
            this.b = true;
            // Message 1 is only posted if one is not already waiting, so repeated calls queue a
            // single bind.
            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }
        // The preference stored under DEFAULT_PLAY_MODE must be a ListPreference, or this cast
        // throws. It is the same key PodcastPreferences.getDefaultPlayMode reads.
        this.playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // This matches the registration in onResume, so no change events reach the fragment
            // while it is paused.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on a() having already assigned playModePreference.
        this.playModePreference.a((CharSequence) this.playModePreference.f().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        Preference preference = a(str);
        // Only list preferences get their summary refreshed when a value changes; other types are
        // skipped.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}
