package com.mivorio.dev741423.app815145;

	/**
	 * MetadataTask.Listener that passes the result of a metadata request on
	 * and keeps the response of a failed request
	 */
	final class Audio337474$16
			implements
				MetadataTask.Listener {
		private final Audio337474 audio;
		private final AudioItem item;

		Audio337474$16(Audio337474 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onMetadata(ShoutcastInfo result) {
			audio.showTrackInfo(item, result);
		}

		@Override
		public final void onFailure(String html, int responseCode) {
			// Only failures with code -3 or -1 keep the HTML. Other failures leave lastBadHtml
			// unchanged.
			if ( (responseCode == -3) || (responseCode == -1)) {
				audio.lastBadHtml = html;
			}
		}
	}
