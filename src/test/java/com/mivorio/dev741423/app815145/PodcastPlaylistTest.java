/*
 * Tests the podcast screen Audio337830, whose list is built from the server's feed and saved to
 * Audio337830_playlist.json. A second open within a day uses the saved file, while an older file
 * or the refresh menu entry fetches the feed again. The refresh spinner is the expanded action
 * view of the refresh item, and it must collapse whether the fetch succeeds or fails. setUp serves
 * one episode, and the lists in these tests end with a "Live" entry after the feed's episodes.
 */
package com.mivorio.dev741423.app815145;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PodcastPlaylistTest {

	@Rule
	public final AudioServerRule audio = new AudioServerRule();
	private AudioHost host;

	@Before
	public void setUp() {
		audio.server.addEpisode("first.wav", "First episode", 2);
		host = new AudioHost();
	}

	private Audio337830 openPodcasts() {
		Audio337830 podcasts = Robolectric.buildActivity(Audio337830.class).setup().get();
		host.run();
		return podcasts;
	}

	/**
	 * Reads the row's title from the PlaylistAdapter rather than from the views, so it does not
	 * depend on the row being laid out.
	 */
	private static String title(Audio337830 podcasts, int position) {
		return ((PlaylistAdapter) ((RecyclerView) podcasts.findViewById(R.id.recycler)).getAdapter()).getItem(position).title;
	}

	private static int size(Audio337830 podcasts) {
		return ((RecyclerView) podcasts.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	@Test
	public void theFeedsEpisodesAreListedAndSaved() {
		Audio337830 podcasts = openPodcasts();
		assertEquals(2, size(podcasts));
		assertEquals("First episode", title(podcasts, 0));
		assertEquals("Live", title(podcasts, 1));
		assertTrue(podcasts.getFileStreamPath("Audio337830_playlist.json").isFile());
	}

	@Test
	public void aSecondStartWithinADayLoadsTheSavedListWithoutFetching() {
		openPodcasts();
		// This episode is added after the first fetch. The second open within a day reads the
		// saved file, so the list keeps its 2 entries.
		audio.server.addEpisode("second.wav", "Second episode", 2);
		Audio337830 again = openPodcasts();
		assertEquals(2, size(again));
		assertEquals("First episode", title(again, 0));
	}

	@Test
	public void aListLoadedWhileTheScreenWasAwayShowsWhenItComesBack() {
		openPodcasts();
		// The second screen is paused and stopped before host.run, so its list finishes loading
		// while it is away. restart must then show that result.
		ActivityController<Audio337830> podcasts = Robolectric.buildActivity(Audio337830.class).setup().pause().stop();
		host.run();
		podcasts.restart();
		host.run();
		assertEquals(2, size(podcasts.get()));
	}

	@Test
	public void aListOlderThanADayIsFetchedAgain() {
		openPodcasts();
		File saved = host.app.getFileStreamPath("Audio337830_playlist.json");
		// 25 hours is 90,000,000 ms, more than a day, so the next open fetches the feed again and
		// finds 3 entries.
		assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
		audio.server.addEpisode("second.wav", "Second episode", 2);
		assertEquals(3, size(openPodcasts()));
	}

	@Test
	public void refreshFetchesTheFeedAgainWithItsSpinner() {
		Audio337830 podcasts = openPodcasts();
		audio.server.addEpisode("second.wav", "Second episode", 2);
		MenuItem refresh = shadowOf(podcasts).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(podcasts).clickMenuItem(R.id.refresh));
		// The expanded action view is the spinner, shown while the fetch runs and collapsed after
		// host.run.
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(3, size(podcasts));
		// The new episode is placed after the first one and before "Live".
		assertEquals("Second episode", title(podcasts, 1));
	}

	@Test
	public void aFeedThatCannotBeReadEndsTheSpinnerAndKeepsTheList() {
		Audio337830 podcasts = openPodcasts();
		// Stopping the server makes the refresh fetch fail, and the list must keep its 2 earlier
		// entries.
		audio.server.stop();
		MenuItem refresh = shadowOf(podcasts).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(podcasts).clickMenuItem(R.id.refresh);
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(2, size(podcasts));
	}
}
