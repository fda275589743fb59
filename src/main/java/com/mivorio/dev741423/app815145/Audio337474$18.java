package com.mivorio.dev741423.app815145;

	// Inner class that shows the track info dialog with only the item's own title and description
	final class Audio337474$18
			implements
				Runnable {
		private final Audio337474 audio;
		private final AudioItem item;

		Audio337474$18(Audio337474 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			Audio337474.access$5300(audio);
			// Unlike the lookup listener, access$5500 runs here before the fields are assigned.
			Audio337474.access$5500(audio);
			audio.trackInfoTitle = item.title;
			// Artist, album and year are always blank on this path.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			Audio337474.access$5100(audio);
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
