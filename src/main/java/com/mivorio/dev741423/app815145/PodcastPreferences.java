/*
 * Hosts the podcast settings screen and gives other code the saved default play mode. onCreate
 * places a new PodcastPreferencesFragment in the podcast_pref_content container. It then makes the
 * toolbar the action bar, with a title and an Up button that finishes the activity. getPlayMode
 * reads the value that the fragment's list preference stores under KEY_DEFAULT_PLAY_MODE.
 */
package com.mivorio.dev741423.app815145;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	/**
	 * The fragment finds the play mode list by this key, so it must also be that preference's key
	 * in the preference XML.
	 */
	public final static String KEY_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

	// Reads the saved default play mode, falling back to STREAM when no preferences are available
	public static PlayMode getPlayMode(Context context) {
		PlayMode mode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			String playMode = prefs.getString(KEY_DEFAULT_PLAY_MODE, PlayMode.STREAM.name());
			// valueOf throws IllegalArgumentException unless the stored string is exactly a
			// PlayMode constant name, so the list's entry values must be those names.
			mode = PlayMode.valueOf(playMode);
		}
		return mode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);

		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home)
			// Respond to the action bar's Up/Home button
			finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityHelper.handleStop(this);
	}

	protected Toolbar toolbar;

}
