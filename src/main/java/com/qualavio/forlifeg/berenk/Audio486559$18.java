package com.qualavio.forlifeg.berenk;

/**
 * Used when no metadata is available: all tag fields are blank. access$5500 runs before the fields
 * are set here, but after them in the metadata callback.
 */
final class Audio486559$18 implements Runnable {

	// - Constructors
	Audio486559$18(final Audio486559 render_activity, final AudioItem result) {
		this.audio = render_activity;
		this.item = result;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio486559.access$5300(this.audio);
		Audio486559.access$5500(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio486559.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

	// - Member variables
	final Audio486559 audio;
	final AudioItem item;
}
