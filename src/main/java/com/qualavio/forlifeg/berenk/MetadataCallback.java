/*
 * Receives the metadata result for one AudioItem and turns it into the track info display on
 * Audio486569: it closes dialog 3, clears the pending track request, fills the track info fields
 * and shows dialog 2.
 */
package com.qualavio.forlifeg.berenk;

final class MetadataCallback
  implements MetadataListener
{
  final Audio486569 audio;
  final AudioItem item;

  MetadataCallback(Audio486569 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackTask = null;
    this.audio.pendingTrackItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year empty instead of null.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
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
}
