package com.qualavio.forlifeg.berenk;

final class AudioTrackInfoListener implements MetadataListener {
    final Audio486582 owner;
    final AudioItem item;

    AudioTrackInfoListener(Audio486582 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio486582.access$5300(this.owner);
        this.owner.infoTitle = item.title;
        if(trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }

        this.owner.infoComment = "";
        this.owner.infoUrl = item.url;
        Audio486582.access$5100(this.owner);
        this.owner.trackInfoDialogShown = true;
        Audio486582.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
