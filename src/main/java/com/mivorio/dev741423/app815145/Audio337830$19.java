package com.mivorio.dev741423.app815145;

import android.widget.Toast;

	// Inner class to handle the case where an error prevented
	// track info from being displayed
	final class Audio337830$19
			implements
				Runnable {
		private final Audio337830 audio;

		Audio337830$19(Audio337830 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Closes the progress dialog and leaves every track info field as it was.
			audio.removeDialog(Audio337830.DialogType.TRACK_INFO_PROGRESS);
			Toast.makeText(
					audio,
					com.mivorio.dev741423.app815145.R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
