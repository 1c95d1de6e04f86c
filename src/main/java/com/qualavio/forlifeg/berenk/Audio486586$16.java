package com.qualavio.forlifeg.berenk;

/**
 * Bound to one item and passes its track data on to the activity.
 */
final class Audio486586$16 implements HttpMetadataTask.PlaylistListener {
	final Audio486569 activity;
	final AudioItem item;

	Audio486586$16(Audio486569 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onPlaylistLoaded(PlaylistResult trackData) {
		activity.showTrackInfo(item, trackData);
	}

	@Override
	public final void onPlaylistError(String message, int code) {
		// Only the error codes -3 and -1 keep their message.
		switch (code) {
			case -3:
			case -1:
				// Falls through to an empty default. Any other code leaves lastBadHtml unchanged.
				activity.lastBadHtml = message;
			default:
		}
	}
}
