package com.qualavio.forlifeg.berenk;

/**
 * Forwards fetcher results for one item to Audio486569.
 */
final class TrackPlaylistListener
  implements HttpMetadataTask.PlaylistListener
{
  final Audio486569 audio;
  final AudioItem item;

  TrackPlaylistListener(Audio486569 paramAudio486587, AudioItem paramAudioItem)
  {
    this.audio = paramAudio486587;
    this.item = paramAudioItem;
  }

  @Override
  public final void onPlaylistLoaded(PlaylistResult paramPlaylistResult)
  {
    this.audio.showTrackInfo(this.item, paramPlaylistResult);
  }

  @Override
  public final void onPlaylistError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text as lastBadHtml. Other codes are ignored.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this.audio.lastBadHtml = paramString;
  }
}
