package com.mivorio.dev741423.app815145;

	/**
	 * TrackInfoListener that shows the track info dialog with the result
	 * of a track lookup
	 */
	final class Audio337830$17
			implements
				TrackInfoListener {
		private final Audio337830 audio;
		private final AudioItem item;

		Audio337830$17(Audio337830 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo result) {
			// The progress dialog is removed before any track info field is written.
			audio.removeDialog(Audio337830.DialogType.TRACK_INFO_PROGRESS);
			audio.currentLoader = null;
			audio.pendingTrack = null;
			audio.trackInfoTitle = item.title;
			// A null result still opens the dialog, with blank artist, album and year.
			if (result != null) {
				audio.trackInfoArtist = result.artist;
				audio.trackInfoAlbum = result.album;
				audio.trackInfoYear = result.year;
			}
			else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			// The shoutcast field is always cleared on this path.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			// All fields are assigned before the track info dialog is shown.
			audio.showingTrackInfo = true;
			audio.showDialog(Audio337830.DialogType.TRACK_INFO);
		}
	}
