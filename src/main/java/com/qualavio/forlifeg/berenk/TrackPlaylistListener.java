package com.qualavio.forlifeg.berenk;

/**
 * Forwards fetcher results for one item to Audio486587.
 */
final class TrackPlaylistListener
  implements PlaylistFetcher.PlaylistListener
{
  final Audio486587 audio;
  final AudioItem item;

  TrackPlaylistListener(Audio486587 paramAudio486587, AudioItem paramAudioItem)
  {
    this.audio = paramAudio486587;
    this.item = paramAudioItem;
  }

  @Override
  public final void onPlaylistResult(PlaylistResult paramPlaylistResult)
  {
    Audio486587.postTrackPlaylistResult(this.audio, this.item, paramPlaylistResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text as lastBadHtml. Other codes are ignored.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this.audio.lastBadHtml = paramString;
  }
}
