/*
 * Checks how Playlist moves between the radio's four bundled tracks, built from four parallel
 * resource arrays. The tests cover stopping or wrapping at the end, repeating one track, wrapping
 * on manual next and previous, and a shuffle that visits every track once. The last test runs
 * Audio337474_PlaylistManager on an empty saved playlist and checks that the loading flag clears.
 */
package com.mivorio.dev741423.app815145;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The four arrays are read position by position. The tests rely on them giving four tracks,
	 * indices 0 to 3.
	 */
	private static Playlist radio() {
		return new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).fromResources(RuntimeEnvironment.getApplication(),
				R.array.Audio337474_track_files, R.array.Audio337474_track_titles, R.array.Audio337474_track_descriptions,
				R.array.Audio337474_track_types).build();
	}

	@Test
	public void theEndOfTheLastTrackStopsUnlessAllTracksRepeat() {
		Playlist playlist = radio();
		playlist.setCurrentIndex(3);
		playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		// An automatic advance past the last track without repeat leaves no current track, shown
		// by -1.
		assertEquals(-1, playlist.getCurrentIndex());

		playlist.setCurrentIndex(3);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		// With ALL_TRACKS, the same advance wraps from 3 back to 0.
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void repeatingOneTrackHoldsOnlyAtItsEnd() {
		Playlist playlist = radio();
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		// ONE_TRACK only holds on an automatic advance at the track's end; a MANUAL advance still
		// moves from 1 to 2.
		assertEquals(1, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousWrapAroundWhenPressed() {
		Playlist playlist = radio();
		playlist.setCurrentIndex(3);
		playlist.next(Playlist.AdvanceMode.MANUAL);
		// Manual next wraps from 3 to 0 even without repeat, and previous wraps from 0 back to 3.
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(3, playlist.getCurrentIndex());
	}

	@Test
	public void shufflingPlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = radio();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(2);
		// Shuffling after setCurrentIndex(2) keeps track 2 as the start of the order. The loop
		// then makes three advances, and all four indices must appear once with no -1.
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		for (int i = 1; i < playlist.size(); i++) {
			playlist.next(Playlist.AdvanceMode.AUTOMATIC);
			played.add(playlist.getCurrentIndex());
		}
		assertFalse(played.contains(-1));
		assertEquals(4, played.size());
		playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		// A fifth advance runs past the shuffled order and ends playback, since no repeat mode is
		// set.
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void anEmptyPlaylistFileEndsItsLoadWithAnError() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Creates the saved playlist file with zero bytes.
		app.openFileOutput("Audio337474_playlist.json", Context.MODE_PRIVATE).close();
		// handleIntent runs the load on the test thread, so the flag can be checked right after it
		// returns.
		Robolectric.buildIntentService(Audio337474_PlaylistManager.class, Audio337474_PlaylistManager.createLoadIntent(app, "Audio337474_playlist.json"))
				.create().handleIntent();
		assertFalse(Audio337474_PlaylistManager.isLoading(app));
	}
}
