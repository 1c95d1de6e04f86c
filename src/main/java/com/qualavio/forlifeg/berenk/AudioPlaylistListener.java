/*
 * Hands playlist results for one item back to its owner: a loaded result goes to showTrackInfo,
 * and an error's message is kept on the owner.
 */
package com.qualavio.forlifeg.berenk;

final class AudioPlaylistListener implements HttpMetadataTask.PlaylistListener {
    final Audio486569 owner;
    final AudioItem item;

    AudioPlaylistListener(Audio486569 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onPlaylistLoaded(PlaylistResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onPlaylistError(String message, int code) {
        switch(code) {
            // Only codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
            case -3:
            case -1:
                this.owner.lastBadHtml = message;
            default:
        }
    }
}
