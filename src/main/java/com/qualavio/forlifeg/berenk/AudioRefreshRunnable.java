package com.qualavio.forlifeg.berenk;

final class AudioRefreshRunnable implements Runnable {
    final Audio486569 owner;
    final AudioItem item;

    AudioRefreshRunnable(Audio486569 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackTask = null;
        this.owner.pendingTrackItem = null;
        // Only the title and description come from the item. The other fields are blanked so that no
        // values from an earlier track remain.
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
