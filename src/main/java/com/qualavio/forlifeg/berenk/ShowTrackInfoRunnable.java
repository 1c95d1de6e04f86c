package com.qualavio.forlifeg.berenk;

/**
 * Shows track info built from the item alone: artist, album, year and shoutcast are cleared before
 * dialog 3 is replaced by dialog 2.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio486569 audio;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio486569 paramAudio486587, AudioItem paramAudioItem)
  {
    this.audio = paramAudio486587;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackTask = null; this.audio.pendingTrackItem = null;
    Audio486569 localAudio4867241 = this.audio;
    String str1 = this.item.title;
    localAudio4867241.trackInfoTitle = str1;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    Audio486569 localAudio4867245 = this.audio;
    String str2 = "";
    localAudio4867245.trackInfoShoutcast = str2;
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
