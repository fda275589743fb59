/*
 * Opens the preferences screen from the radio screen's menu and checks its title and up button. It
 * then checks that the default play mode ListPreference shows the chosen entry as its summary.
 * PodcastPreferences.getPlayMode reads the stored mode: STREAM by default, and DOWNLOAD after the
 * value is changed.
 */
package com.mivorio.dev741423.app815145;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void thePreferencesOfAnAudioScreenKeepThePlayModeAndItsSummary() {
		AudioHost host = new AudioHost();
		Audio337474 radio = Robolectric.buildActivity(Audio337474.class).setup().get();
		host.run();
		assertTrue(shadowOf(radio).clickMenuItem(R.id.preferences));
		Intent intent = shadowOf(radio).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());

		PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
		ActionBar bar = preferences.getSupportActionBar();
		assertEquals("Preferences", bar.getTitle());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The preference fragment is found in the podcast_pref_content container of the screen.
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference(PodcastPreferences.KEY_DEFAULT_PLAY_MODE);
		assertEquals("Stream", playMode.getSummary());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(preferences));

		// Setting the value stores it, and the summary follows the entry that matches the new
		// value.
		playMode.setValue("DOWNLOAD");
		assertEquals("Download first", playMode.getSummary());
		// The mode is read through the radio screen's context, which shows that the setting is not
		// tied to the preferences screen.
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(radio));
	}
}
