/*
 * Shows the podcast settings inflated from podcast_preferences and keeps each list preference's
 * summary equal to its selected entry text. onCreatePreferences builds the screen and caches the
 * play mode list. onResume sets that list's summary and starts listening for default shared
 * preference changes, and onPause stops listening. Summaries are therefore refreshed by the
 * listener only while the fragment is resumed.
 */
package com.mivorio.dev741423.app815145;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		if (getPreferenceManager() == null)
			throw new RuntimeException("This should be called after super.onCreate.");
		PreferenceScreen newPreferenceScreen = getPreferenceManager().inflateFromResource(getPreferenceManager().getContext(), R.xml.podcast_preferences, getPreferenceScreen());
		// Replace the current screen, detaching the previous one
		setPreferenceScreen(newPreferenceScreen);
		playModePreference = (ListPreference) getPreferenceScreen().findPreference(PodcastPreferences.KEY_DEFAULT_PLAY_MODE);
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

		// Needs the play mode preference to exist on the screen and its stored value to match one
		// of its entries.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys that are not on this screen give null, which fails the instanceof test and is
		// ignored.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			listPref.setSummary(listPref.getEntry());
		}

	}
}
