package com.mivorio.dev741423.app815145;

	// Inner class that shows the track info dialog with only the item's own title and description
	final class Audio337830$18
			implements
				Runnable {
		private final Audio337830 audio;
		private final AudioItem item;

		Audio337830$18(Audio337830 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(Audio337830.DialogType.TRACK_INFO_PROGRESS);
			audio.currentLoader = null;
			audio.pendingTrack = null;
			audio.trackInfoTitle = item.title;
			// Artist, album and year are always blank on this path.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(Audio337830.DialogType.TRACK_INFO);
		}
	}
