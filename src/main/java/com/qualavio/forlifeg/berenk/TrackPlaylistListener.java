/*
 * Passes a fetched PlaylistResult on to Audio486569.showTrackInfo for the item it was built with.
 */
package com.qualavio.forlifeg.berenk;

/**
 * Forwards fetcher results for one item to Audio486569.
 */
final class TrackPlaylistListener
  implements HttpMetadataTask.PlaylistListener
{
  final Audio486569 audio;
  final AudioItem item;

  TrackPlaylistListener(Audio486569 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onPlaylistLoaded(PlaylistResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onPlaylistError(String text, int code)
  {
    // Only codes -3 and -1 keep the text in lastBadHtml; code -2, for example, is dropped.
    if ((code != -3) && (code != -1))
      return;
    this.audio.lastBadHtml = text;
  }
}
