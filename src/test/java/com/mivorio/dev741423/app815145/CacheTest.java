/*
 * Exercises the audio download cache through the radio and podcast screens' long-press menus and
 * through AudioCacheService directly, against files served by AudioServerRule. Each test opens a
 * screen and starts a download, cancel or delete. It then drives AudioHost until a condition on
 * the process-wide cache map holds, and checks the stored file, the cache status, the download
 * notification or the playback state of AudioService. setUp registers the served files and clears
 * the shared cache map before it creates the host, so no test sees another test's downloads.
 */
package com.mivorio.dev741423.app815145;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * The address the tests expect the radio's row at position 3 to download. Its path matches the
	 * one setUp registers on the server.
	 */
	private static final String NIGHT = "http://localhost:48815/music/night.wav";
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes. The first test compares the stored file's length against
	 * this value.
	 */
	private static final int SIZE = 5 * 1024 * 1024;

	@Rule
	public final AudioServerRule audio = new AudioServerRule();
	/**
	 * Created fresh in each setUp. Its run and runUntil methods drive the services and the main
	 * looper that the screens start.
	 */
	private AudioHost host;

	@Before
	public void setUp() {
		audio.server.addFile("/music/night.wav", SIZE);
		audio.server.addEpisode("first.wav", "First episode", 2);
		// The cache maps are shared by the whole process, so each test starts without them.
		AudioCacheService.putCache(AudioCacheMap.CACHE_FILE, null);
		host = new AudioHost();
	}

	/**
	 * Long-presses the track's row and chooses the entry of its context menu.
	 */
	private List<String> longPress(Activity screen, int position, String choice) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		// Idling the main looper for 100 ms lets the scroll lay out the row, so the view holder
		// looked up on the next line exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// performLongClick returns true only when a listener consumed the press, so the assert
		// shows that the row opens its menu.
		assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
		// The context menu appears as the latest AlertDialog, and its entries are read from the
		// dialog's list.
		ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++)
			titles.add(entries.getItemAtPosition(i).toString());
		// A null choice only collects the titles, so a test can check which entries the menu now
		// offers.
		if (choice != null) {
			assertTrue(titles.toString(), titles.contains(choice));
			shadowOf(entries).performItemClick(titles.indexOf(choice));
			// Lets the work started by the chosen entry proceed before the dialog is dismissed.
			host.run();
		}
		// The dialog is dismissed in both cases, so a later long press does not find this menu
		// still open.
		ShadowDialog.getLatestDialog().dismiss();
		return titles;
	}

	/**
	 * Looked up again on every call, because putCache can replace the map that the service
	 * registered.
	 */
	private AudioCacheMap cache() {
		return AudioCacheService.getCache(AudioCacheMap.CACHE_FILE);
	}

	private Audio337474 openRadio() {
		Audio337474 radio = Robolectric.buildActivity(Audio337474.class).setup().get();
		// Runs the host once after the screen is set up, so the services it starts have settled
		// before any row is pressed.
		host.run();
		return radio;
	}

	@Test
	public void downloadAndPlayStoresTheFileShowsProgressAndPlaysTheFile() throws Exception {
		audio.server.setFileRate(4 * 1024 * 1024);
		Audio337474 radio = openRadio();
		longPress(radio, 3, "Download and play");
		final NotificationManager notifications = (NotificationManager) radio.getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-element array, because the lambda can only capture effectively final locals. It
		// keeps the highest progress seen over all polls.
		final int[] progress = {0};
		host.runUntil("the download", () -> {
			Notification downloading = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			if (downloading != null)
				progress[0] = Math.max(progress[0], downloading.extras.getInt(Notification.EXTRA_PROGRESS));
			return cache().isDownloaded(NIGHT);
		});
		assertEquals(SIZE, new File(cache().getPath(NIGHT)).length());
		// At least 2 MiB (2,097,152 bytes) of the 5,242,880 must have been reported while the
		// download was still running.
		assertTrue("progress was shown", progress[0] >= 2 * 1024 * 1024);
		assertEquals(AudioService.State.Playing, host.audioService.getState());
		assertEquals("Night show", host.audioService.getNowPlayingText());
		// isStreaming false shows that playback uses the cached file rather than the network
		// address.
		assertFalse("plays the downloaded file", host.audioService.isStreaming());
		// Once the file is stored, the same row offers "Delete download" in place of the download
		// entries.
		assertTrue(longPress(radio, 3, null).contains("Delete download"));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// A quarter of the rate the first test uses, so the download is still DOWNLOADING when the
		// cancel entry is chosen.
		audio.server.setFileRate(1024 * 1024);
		Audio337474 radio = openRadio();
		longPress(radio, 3, "Download");
		host.runUntil("the download to start", () -> cache().getStatus(NIGHT) == CacheItem.CacheStatus.DOWNLOADING);
		longPress(radio, 3, "Cancel download");
		final File file = new File(cache().getPath(NIGHT));
		// Waits for both the CANCELLED status and the removal of the partial file, since each can
		// happen at a different moment.
		host.runUntil("the cancel", () -> cache().getStatus(NIGHT) == CacheItem.CacheStatus.CANCELLED && !file.exists());
		assertFalse(cache().isDownloaded(NIGHT));
	}

	@Test
	public void aQueuedDownloadThatIsCancelledNeverRuns() throws Exception {
		audio.server.setFileRate(4 * 1024 * 1024);
		audio.server.addFile("/music/other.wav", 1000);
		String other = "http://localhost:48815/music/other.wav";
		openRadio();
		host.cacheService.startDownload(NIGHT);
		host.cacheService.startDownload(other);
		// The other download is queued behind NIGHT and is cancelled before it starts. The wait
		// below needs NIGHT finished and the other marked CANCELLED, and the other's file must
		// never exist.
		host.cacheService.cancelDownload(other);
		host.runUntil("both downloads", () -> cache().isDownloaded(NIGHT) && cache().getStatus(other) == CacheItem.CacheStatus.CANCELLED);
		assertFalse(new File(cache().getPath(other)).exists());
	}

	@Test
	public void aTrackAlreadyDownloadedEndsTheDownloadNotification() throws Exception {
		openRadio();
		host.cacheService.startDownload(NIGHT);
		host.runUntil("the download", () -> cache().isDownloaded(NIGHT));
		// Asking again for a track that is already cached returns true and stops the service's
		// foreground state, which ends the download notification.
		assertTrue(host.cacheService.startDownload(NIGHT));
		assertTrue(shadowOf(host.cacheService).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		Audio337474 radio = openRadio();
		longPress(radio, 3, "Download");
		host.runUntil("the download", () -> cache().isDownloaded(NIGHT));
		final File file = new File(cache().getPath(NIGHT));
		longPress(radio, 3, "Delete download");
		host.runUntil("the delete", () -> !file.exists());
		assertFalse(cache().isDownloaded(NIGHT));
		assertTrue(longPress(radio, 3, null).contains("Download"));
	}

	@Test
	public void theCacheSurvivesARestartOfItsService() throws Exception {
		Audio337474 radio = openRadio();
		longPress(radio, 3, "Download");
		// Also waits for the saved cache file to be non-empty, because the restarted service can
		// only learn of the download from that file.
		host.runUntil("the download and its save", () -> cache().isDownloaded(NIGHT)
				&& radio.getFileStreamPath(AudioCacheMap.CACHE_FILE).length() > 0);
		host.cacheService.onDestroy();
		// Clearing the static map as well forces the new service instance to read the cache from
		// disk.
		AudioCacheService.putCache(AudioCacheMap.CACHE_FILE, null);

		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.setFile(AudioCacheMap.CACHE_FILE);
		// setFile starts the load, and host.run lets it finish before the check.
		host.run();
		assertTrue(restarted.isDownloaded(NIGHT));
	}

	@Test
	public void aDownloadedEpisodePlaysAfterTheServiceLostItsPlaylist() throws Exception {
		Audio337830 podcasts = Robolectric.buildActivity(Audio337830.class).setup().get();
		host.run();
		longPress(podcasts, 0, "Download and play");
		// Drops the service's playlist right after "Download and play". The wait below passes only
		// once playback has restored the playlist of the podcast screen whose id is the screen's
		// class name.
		host.audioService.setPlaylist(null);
		host.runUntil("the download and the playlist", () -> host.audioService.getPlaylist() != null);
		assertEquals(Audio337830.class.getName(), host.audioService.getPlaylist().id);
		assertEquals(AudioService.State.Playing, host.audioService.getState());
		assertEquals("First episode", host.audioService.getNowPlayingText());
	}
}
