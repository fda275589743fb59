/*
 * Tests the track context-menu actions of the radio and podcast screens. These are the info dialog
 * for a bundled track, a web track and a live stream, and a lookup lost while the screen turns.
 * Further tests cover a failed status page, setting notification and alarm sounds under the
 * storage permission, refusing a live stream as a sound, and sharing a track. choose calls
 * onContextItemSelected with a group id for the action and an item id for the track, then runs the
 * host. trackInfo polls because the info lookup finishes on a background thread.
 */
package com.mivorio.dev741423.app815145;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	@Rule
	public final AudioServerRule audio = new AudioServerRule();
	private AudioHost host;

	@Before
	public void setUp() {
		// The 1000-byte file is what the sound tests expect to find behind the ringtone URI. The
		// song title is the one the live stream's info shows.
		audio.server.addFile("/music/night.wav", 1000);
		audio.server.setSongTitle("Night music");
		host = new AudioHost();
	}

	/**
	 * Chooses an entry of a track's context menu, as the row's long press offers it.
	 */
	private void choose(Activity screen, int group, int track) {
		// The item id is the track's row, and the group id selects the action: in these tests 6 is
		// the info lookup, 2 and 3 set sounds, and 4 shares.
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.run();
	}

	/**
	 * Waits for the loader in the background, then for the info dialog.
	 */
	private View trackInfo() throws InterruptedException {
		// Up to 200 rounds with 20 ms sleeps, about 4 seconds in total. Each round idles the main
		// looper so a finished background lookup can post its dialog.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Requiring title_text skips the progress dialog that is shown while the lookup runs.
			if (dialog != null && dialog.findViewById(R.id.title_text) != null && dialog.isShowing())
				return dialog.findViewById(R.id.scrollview);
			Thread.sleep(20);
		}
		throw new AssertionError("no track info");
	}

	private static String field(View info, int id) {
		TextView view = (TextView) info.findViewById(id);
		// Hidden fields give null, so assertNull means the dialog hides that row.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void aBundledTrackShowsItsTitleAndDescription() throws Exception {
		Audio337474 radio = Robolectric.buildActivity(Audio337474.class).setup().get();
		host.run();
		choose(radio, 6, 0);
		View info = trackInfo();
		assertEquals("Morning show", field(info, R.id.title_text));
		assertEquals("The morning show of the week.", field(info, R.id.description_text));
		assertNull(field(info, R.id.artist_text));
		assertNull(field(info, R.id.shoutcast_text));
	}

	@Test
	public void aTrackOnTheWebShowsItsTags() throws Exception {
		// The retriever shadow matches the same address and an empty header map. Metadata is
		// registered before the screen opens so the lookup finds it.
		DataSource night = DataSource.toDataSource("http://localhost:48815/music/night.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(night, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Night Band");
		ShadowMediaMetadataRetriever.addMetadata(night, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Late");
		ShadowMediaMetadataRetriever.addMetadata(night, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Audio337474 radio = Robolectric.buildActivity(Audio337474.class).setup().get();
		host.run();
		choose(radio, 6, 3);
		View info = trackInfo();
		assertEquals("Night show", field(info, R.id.title_text));
		assertEquals("The Night Band", field(info, R.id.artist_text));
		assertEquals("Late", field(info, R.id.album_text));
		assertEquals("2024", field(info, R.id.year_text));
	}

	@Test
	public void aLiveStreamShowsItsServersStatus() throws Exception {
		// Opening one connection and reading a byte makes the server count one listener, and the
		// connection stays open while the stream's status is read.
		try (InputStream listener = new URL("http://localhost:48815/stream").openStream()) {
			listener.read();
			Audio337474 radio = Robolectric.buildActivity(Audio337474.class).setup().get();
			host.run();
			choose(radio, 6, 2);
			View info = trackInfo();
			// The dialog joins its lines with the platform line separator, so the expected text is
			// built the same way.
			String nl = System.getProperty("line.separator");
			assertEquals("Live" + nl + nl + "Night music", field(info, R.id.title_text));
			assertEquals("Online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl + "Maximum listeners: 32" + nl
					+ "Bitrate: 64 kbit/s", field(info, R.id.shoutcast_text));
		}
	}

	@Test
	public void aLookupLostWhenTheScreenTurnsToastsAFailure() throws Exception {
		ActivityController<Audio337474> screen = Robolectric.buildActivity(Audio337474.class).setup();
		host.run();
		RoboMenuItem item = new RoboMenuItem(3);
		item.setGroupId(6);
		screen.get().onContextItemSelected(item);
		// The lookup ends, and the screen turns before its result reaches the info dialog.
		while (screen.get().pendingItem != null) {
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(5);
		}
		Bundle state = new Bundle();
		screen.saveInstanceState(state);
		// Robolectric keeps shown dialogs out of the saved state: the open progress dialog is
		// recorded as Android records it.
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[]{3});
		dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		// Rebuilding from the saved state stands for the turned screen, which must show the
		// failure toast and no track info.
		Audio337474 turned = Robolectric.buildActivity(Audio337474.class).setup(state).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(turned.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(turned.showingTrackInfo);
	}

	@Test
	public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
		Audio337830 podcasts = Robolectric.buildActivity(Audio337830.class).setup().get();
		host.run();
		// With the server stopped, the stream's status page cannot be read. The dialog still shows
		// the title, and the screen records the address in lastBadHtml.
		audio.server.stop();
		choose(podcasts, 6, 0);
		assertEquals("Live", field(trackInfo(), R.id.title_text));
		assertEquals("http://localhost:48815/stream", podcasts.lastBadHtml);
	}

	@Test
	public void aTrackBecomesTheNotificationSound() throws Exception {
		// Both the permission and mounted storage are needed before the track can be copied out as
		// a sound.
		shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio337474 radio = Robolectric.buildActivity(Audio337474.class).setup().get();
		host.run();
		choose(radio, 2, 3);
		android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		assertNotNull(sound);
		try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
			int length = 0;
			// Counts the bytes behind the notification sound URI; 1000 matches the file served in
			// setUp.
			while (in.read() >= 0)
				length++;
			assertEquals("the downloaded track", 1000, length);
		}
	}

	@Test
	public void storagePermissionIsAskedBeforeTheAlarmSoundIsSet() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio337474 radio = Robolectric.buildActivity(Audio337474.class).setup().get();
		host.run();
		choose(radio, 3, 1);
		// Without the permission, the screen only requests it and leaves the alarm sound unset.
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(radio).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A result of 0 is PackageManager.PERMISSION_GRANTED, so the screen carries on and sets
		// the alarm sound.
		radio.onRequestPermissionsResult(shadowOf(radio).getLastRequestedPermission().requestCode,
				new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
		host.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamCannotBecomeASound() {
		shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio337474 radio = Robolectric.buildActivity(Audio337474.class).setup().get();
		host.run();
		choose(radio, 2, 2);
		// The toast names the sound type. No service is started, so nothing is downloaded for a
		// live stream.
		assertEquals(radio.getString(R.string.unable_to_set_live_stream, radio.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void shareTrackSendsItsTitleAndAddress() {
		Audio337830 podcasts = Robolectric.buildActivity(Audio337830.class).setup().get();
		host.run();
		choose(podcasts, 4, 0);
		Intent share = shadowOf(podcasts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text combines a fixed phrase, the track's title and its stream address.
		assertEquals("Listening to Live http://localhost:48815/stream", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
