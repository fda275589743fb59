/*
 * Reads a track's title, artist, album and year off the main thread with MediaMetadataRetriever
 * and hands them to whichever receiver the task was built with. Subclasses only say how to point
 * the retriever at their source. The base class does the loading, always releases the retriever,
 * and turns any failure into four null tags.
 */
package com.mivorio.dev741423.app815145;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads the info of a track in the background for the track-info dialog.
 */
public abstract class InfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Gets a track's tags; each may be null. */
	public interface Listener {
		void onInfoLoaded(String title, String artist, String album, String year);
	}

	/** Gets a live stream's status; null when it could not be read. */
	public interface Callback {
		void onInfoLoaded(ShoutcastInfo info);
	}

	/**
	 * Reads a file's tags. A Listener gets them; a Callback only learns that loading ended, as a
	 * file has no stream status.
	 */
	abstract static class TagLoader<Params> extends InfoLoader<Params, String[]> {
		/**
		 * Exactly one of listener and callback is non-null, depending on which constructor was
		 * used.
		 */
		private final Listener listener;
		private final Callback callback;

		TagLoader(Listener listener) {
			this.listener = listener;
			this.callback = null;
		}

		TagLoader(Callback callback) {
			this.listener = null;
			this.callback = callback;
		}

		/**
		 * Points the retriever at the file.
		 */
		abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

		@Override
		protected String[] doInBackground(Params... sources) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				setDataSource(retriever, sources[0]);
				return new String[]{retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
			} catch (IOException | RuntimeException e) {
				// Four nulls keep onPostExecute's indexing valid after a failure, such as a source
				// that setDataSource rejects.
				return new String[4];
			} finally {
				try {
					// Runs on success and failure alike, so the retriever is always released.
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(String[] tags) {
			// Runs on the main thread with the tags from doInBackground.
			if (listener != null)
				listener.onInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
			else
				callback.onInfoLoaded(ShoutcastInfo.empty());
		}
	}
}
