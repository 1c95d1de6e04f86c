package com.qualavio.forlifeg.berenk;

/**
 * Metadata callback. It closes dialog 3, fills the track-info fields and shows dialog 2.
 */
final class Audio486559$17
	implements MetadataListener {

	// - Constructors
	Audio486559$17(final Audio486559 audio_activity, final AudioItem result) {
		this.audio = audio_activity;
		this.item = result;
	}

	// - Implement the track listener
	@Override
	public final void onMetadataLoaded(final TrackInfo trackinfo) {
		this.audio.removeDialog(3);
		Audio486559.access$5300(this.audio);
		this.audio.infoTitle = this.item.title;
		// Null metadata blanks artist, album and genre, so stale values from an earlier track are
		// not shown.
		if (trackinfo != null) {
			this.audio.infoArtist = trackinfo.artist;
			this.audio.infoAlbum = trackinfo.album;
			this.audio.infoGenre = trackinfo.genre;
		}
		else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio486559.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		Audio486559.access$5500(this.audio);
		this.audio.showDialog(2);
	}

	// - Member variables
	final Audio486559 audio;
	final AudioItem item;
}
