/*
 * Drives both audio screens end to end under Robolectric. Each test opens a screen through its
 * dashboard tile, and AudioHost delivers the service intents the screen starts, so the assertions
 * can check the shared AudioService state and the views together. The rule's server offers two
 * episodes, and AudioHost makes every track 60 seconds long. One shared routine covers tapping a
 * track, pausing, the blinking paused time, skipping and seeking on each screen. Other tests cover
 * shuffle and repeat kept across screens, stop and share, and playback that continues after the
 * screen closes, with a notification leading back.
 */
package com.mivorio.dev741423.app815145;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayersTest {

	@Rule
	public final AudioServerRule audio = new AudioServerRule();
	private AudioHost host;

	@Before
	public void setUp() {
		// Both podcast titles appear in the podcast screen's expected list.
		audio.server.addEpisode("first.wav", "First episode", 2);
		audio.server.addEpisode("second.wav", "Second episode", 2);
		host = new AudioHost();
	}

	/**
	 * Opens the audio screen from its dashboard tile.
	 */
	<T extends Activity> ActivityController<T> open(Class<T> screen) {
		// Starting from the dashboard gives the screen the same intent its tile builds.
		Dashboard_000 dashboard = DashboardTest.startDashboard();
		Intent intent = DashboardTest.clickTile(dashboard, DashboardTest.tileOf(dashboard, screen));
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// Delivers the service intents the new screen started.
		host.run();
		return controller;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Each click may start services, so their intents are run before any assertion.
		host.run();
	}

	/**
	 * Taps a track; then pause, next and a seek each show on the screen. The paused time blinks
	 * only while the screen is shown.
	 */
	private void playPauseNextSeek(ActivityController<? extends Activity> controller, String[] titles) {
		Activity screen = controller.get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list shows exactly the expected titles' count, live entries included.
		assertEquals(titles.length, list.getAdapter().getItemCount());
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run();
		assertEquals(AudioService.State.Playing, host.audioService.getState());
		assertEquals(titles[0], text(screen, R.id.track_title));
		// AudioHost reports 60000 ms for every source, so the total shows "1:00".
		assertEquals("1:00", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(screen, R.id.pause);
		assertEquals(AudioService.State.Paused, host.audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// After half a second of pause, the current time is in its hidden phase.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("the current time blinks", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		controller.pause().stop();
		// Two half-second steps cover both blink phases; a stopped screen stays visible through
		// both.
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals("a stopped screen does not blink", View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		}
		// Restarting re-binds, so the host runs the new service intents before the clock moves.
		controller.restart().resume();
		host.run();
		// One second later the blink is again in its hidden phase, showing the timer was
		// restarted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("the blinking goes on", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(screen, R.id.next);
		assertEquals(titles[1], text(screen, R.id.track_title));
		assertEquals(AudioService.State.Playing, host.audioService.getState());
		// While playing, the current time does not blink.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true to act as a drag to 30000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.run();
		assertEquals(30000, host.audioService.getCurrentPosition());
		// 30000 ms is formatted as "0:30".
		assertEquals("0:30", text(screen, R.id.time_current));
	}

	@Test
	public void theRadioPlaysPausesSkipsAndSeeks() {
		// The radio playlist has four rows, among them the Live stream.
		playPauseNextSeek(open(Audio337474.class), new String[]{"Morning show", "Evening show", "Live", "Night show"});
	}

	@Test
	public void thePodcastsPlayPauseSkipAndSeek() {
		playPauseNextSeek(open(Audio337830.class), new String[]{"First episode", "Second episode", "Live"});
	}

	@Test
	public void shuffleAndRepeatAreKeptForBothScreens() {
		Audio337474 radio = open(Audio337474.class).get();
		click(radio, R.id.indicator_shuffle);
		assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// The first repeat tap repeats the current song; the second moves to all tracks.
		click(radio, R.id.indicator_repeat);
		assertEquals(radio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(radio, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		// The options menu can also turn repeat off.
		assertTrue(shadowOf(radio).clickMenuItem(R.id.repeat_mode_off));
		assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());

		// Both modes are stored under one preferences file that both screens read.
		SharedPreferences modes = radio.getSharedPreferences("com.mivorio.dev741423.app815145.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", modes.getString("REPEAT_MODE", null));

		Audio337830 podcasts = open(Audio337830.class).get();
		Menu menu = shadowOf(podcasts).getOptionsMenu();
		// Refreshes the menu's check marks from the stored modes before they are read.
		podcasts.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void stopEndsPlaybackAndShareSendsTheTrack() {
		Audio337474 radio = open(Audio337474.class).get();
		// Opening the radio with nothing playing starts its first track.
		assertEquals("a fresh start plays the first track", AudioService.State.Playing, host.audioService.getState());
		shadowOf(radio).clickMenuItem(R.id.share);
		Intent share = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text names the current track.
		assertEquals("Listening to Morning show", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(radio).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(AudioService.State.Stopped, host.audioService.getState());
		// Stopping clears the shown title.
		assertEquals("the title is blanked", "", text(radio, R.id.track_title));
	}

	@Test
	public void playbackGoesOnAfterTheScreenClosesWithANotificationBackToIt() {
		// Destroying the screen must not stop the service.
		open(Audio337830.class).destroy();
		assertEquals(AudioService.State.Playing, host.audioService.getState());
		Notification notification = shadowOf(host.audioService).getLastForegroundNotification();
		assertEquals("First episode", shadowOf(notification).getContentTitle().toString());
		Intent back = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio337830.class.getName(), back.getComponent().getClassName());
		// The notification's intent goes back to the podcast screen, flagged as coming from the
		// notification.
		assertTrue(back.getBooleanExtra("fromNotification", false));
	}
}
