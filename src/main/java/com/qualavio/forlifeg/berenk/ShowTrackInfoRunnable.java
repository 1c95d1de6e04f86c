/*
 * Shows the track info dialog for one item from its title and description alone, clearing the
 * pending track request and blanking artist, album, year and the shoutcast field, the same steps
 * MetadataCallback takes for a null result.
 */
package com.qualavio.forlifeg.berenk;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio486569 audio;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio486569 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackTask = null;
    this.audio.pendingTrackItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
