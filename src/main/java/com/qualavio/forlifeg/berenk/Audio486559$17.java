package com.qualavio.forlifeg.berenk;

/**
 * Metadata callback. It closes dialog 3, fills the track-info fields and shows dialog 2.
 */
final class Audio486559$17
	implements MetadataListener {

	// - Constructors
	Audio486559$17(final Audio486569 audio_activity, final AudioItem audio_item) {
		this.audio = audio_activity;
		this.item = audio_item;
	}

	// - Implement the track listener
	@Override
	public final void onMetadata(final TrackInfo trackinfo) {
		this.audio.removeDialog(3);
		this.audio.trackTask = null;
		this.audio.pendingTrackItem = null;
		this.audio.trackInfoTitle = this.item.title;
		// Null metadata blanks artist, album and year, so stale values from an earlier track are
		// not shown.
		if (trackinfo != null) {
			this.audio.trackInfoArtist = trackinfo.artist;
			this.audio.trackInfoAlbum = trackinfo.album;
			this.audio.trackInfoYear = trackinfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

	// - Member variables
	final Audio486569 audio;
	final AudioItem item;
}
