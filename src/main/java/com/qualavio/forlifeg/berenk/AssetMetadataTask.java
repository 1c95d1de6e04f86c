/*
 * Reads the track tag from an asset descriptor off the main thread and returns a Runnable that
 * passes the result to listener.onMetadata.
 */
package com.qualavio.forlifeg.berenk;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tag of an asset track.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

  private final MetadataListener listener;

  AssetMetadataTask(MetadataListener listener) {
    this.listener = listener;
  }

  @Override
  protected Runnable doInBackground(AssetFileDescriptor... afds) {
    TrackInfo info = null;
    // Closing the stream closes the descriptor too.
    try (InputStream in = afds[0].createInputStream()) {
      info = TrackInfo.read(in);
    } catch (IOException e) {
      e.printStackTrace();
    }
    // After an IOException, result stays null, so the listener receives null.
    final TrackInfo result = info;
    return new Runnable() {
      @Override
      public void run() {
        listener.onMetadata(result);
      }
    };
  }
}
