package com.mivorio.dev741423.app815145;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void a() {
		if (this.a_4 == null)
			throw new RuntimeException("This should be called after super.onCreate.");
		PreferenceScreen newPreferenceScreen = this.a_4.a(this.d_3, this.b());
		PreferenceManager manager = this.a_4;
		boolean changed;
		// Replace the current screen, detaching the previous one
		if (newPreferenceScreen != manager.c) {
			if (manager.c != null) {
				manager.c.l();
			}
			manager.c = newPreferenceScreen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && newPreferenceScreen != null) {
			this.b = true;
			if (this.c && !this.e.hasMessages(1)) {
				this.e.obtainMessage(1).sendToTarget();
			}
		}
		playModePreference = (ListPreference) b().c(PodcastPreferences.KEY_DEFAULT_PLAY_MODE);
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		playModePreference.a(playModePreference.f().toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = a(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			listPref.a(listPref.f());
		}

	}
}
