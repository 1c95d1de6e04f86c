package com.qualavio.forlifeg.berenk;

final class AudioRefreshRunnable implements Runnable {
    final Audio486582 owner;
    final AudioItem item;

    AudioRefreshRunnable(Audio486582 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio486582.access$5300(this.owner);
        Audio486582.access$5500(this.owner);
        // Only the title and URL come from the item. The other fields are blanked so that no
        // values from an earlier track remain.
        this.owner.infoTitle = item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoUrl = item.url;
        Audio486582.access$5100(this.owner);
        this.owner.trackInfoDialogShown = true;
        this.owner.showDialog(2);
    }
}
