/*
 * Takes the metadata for one item, clears the owner's pending track request, fills the owner's
 * track info fields and then shows dialog 2 in place of dialog 3.
 */
package com.qualavio.forlifeg.berenk;

final class AudioTrackInfoListener implements MetadataListener {
    final Audio486569 owner;
    final AudioItem item;

    AudioTrackInfoListener(Audio486569 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year so that no values from an earlier track
        // remain.
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The Shoutcast field is cleared on every call, and title and description always come from
        // the item.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
