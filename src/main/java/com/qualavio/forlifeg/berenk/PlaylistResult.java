/*
 * Carries the numbers a Shoutcast server reports for a stream and its now-playing title. The
 * counters start at zero and callers fill them in directly, while empty() always returns one
 * shared instance.
 */
package com.qualavio.forlifeg.berenk;

/**
 * A Shoutcast server's statistics for a live stream.
 */
final class PlaylistResult {

  // The screen tells "no statistics" by identity with this instance.
  private static final PlaylistResult EMPTY = new PlaylistResult("");

  int online;
  int currentListeners;
  int listenerLimit;
  int peakListeners;
  int maxListeners;
  int bitrate;
  private final String description;

  PlaylistResult(String description) {
    this.description = description;
  }

  /**
   * The song title now playing, "" when none.
   */
  String description() {
    return description;
  }

  static PlaylistResult empty() {
    return EMPTY;
  }
}
