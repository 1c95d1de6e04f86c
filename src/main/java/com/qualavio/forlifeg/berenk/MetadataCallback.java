package com.qualavio.forlifeg.berenk;

/**
 * Closes dialog 3, fills the track info fields from the item and the fetched metadata, then shows
 * dialog 2.
 */
final class MetadataCallback
  implements MetadataListener
{
  final Audio486569 audio;
  final AudioItem item;

  MetadataCallback(Audio486569 paramAudio486587, AudioItem paramAudioItem)
  {
    this.audio = paramAudio486587;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackTask = null; this.audio.pendingTrackItem = null;
    Audio486569 localAudio4866871 = this.audio;
    String str1 = this.item.title;
    localAudio4866871.trackInfoTitle = str1;
    // Null metadata blanks artist, album and year, so values from a previously shown track do not
    // remain.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    Audio486569 localAudio4866875 = this.audio;
    String str2 = "";
    localAudio4866875.trackInfoShoutcast = str2;
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    // The flag is set before dialog 2 is shown.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
