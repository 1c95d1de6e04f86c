/*
 * The callback that LocalMetadataTask runs on the main thread with the tag it read.
 */
package com.qualavio.forlifeg.berenk;

/**
 * Receives the tag read for a track; info is null when the track has none.
 */
interface MetadataListener {
  void onMetadata(TrackInfo info);
}
