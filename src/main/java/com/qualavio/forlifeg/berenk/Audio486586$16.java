package com.qualavio.forlifeg.berenk;

/**
 * Bound to one item and passes its track data on to the activity.
 */
final class Audio486586$16 implements PlaylistFetcher.OnPlaylistListener {
	final Audio486586 activity;
	final AudioItem item;

	Audio486586$16(Audio486586 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackData(TrackData trackData) {
		Audio486586.access$3300(activity, item, trackData);
	}

	@Override
	public final void onError(String message, int code) {
		// Only the error codes -3 and -1 keep their message.
		switch (code) {
			case -3:
			case -1:
				// Falls through to an empty default. Any other code leaves errorMessage unchanged.
				activity.errorMessage = message;
			default:
		}
	}
}
