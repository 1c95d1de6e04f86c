package com.qualavio.forlifeg.berenk;

/**
 * Playlist callback that hands the loaded track data for its item back to the audio activity.
 */
final class Audio486559$16
	implements HttpMetadataTask.PlaylistListener {

	// - Constructors
	Audio486559$16(final Audio486569 audio_activity, final AudioItem audio_item) {
		this.audio = audio_activity;
		this.item = audio_item;
	}

	// - Implement the track listener
	@Override
	public final void onPlaylistLoaded(final PlaylistResult trackdata) {
		this.audio.showTrackInfo(this.item, trackdata);
	}

	@Override
	public final void onPlaylistError(final String message, final int code) {
		// Only codes -3 and -1 are stored in lastBadHtml. All other codes are ignored.
		switch (code) {
			default:
				break;
			case -3:
			case -1:
				this.audio.lastBadHtml = message;
				break;
		}
	}

	// - Member variables
	final Audio486569 audio;
	final AudioItem item;
}
