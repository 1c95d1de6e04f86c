/*
 * Opens the given source on the background thread, parses its tag with TrackInfo.read, and passes
 * the result to the listener on the main thread. The result is null when the source could not be
 * opened or read.
 */
package com.qualavio.forlifeg.berenk;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the tag of a track given by file path, file: url or web address.
 */
final class LocalMetadataTask extends MetadataTask<String> {

  private final MetadataListener listener;

  LocalMetadataTask(MetadataListener listener) {
    this.listener = listener;
  }

  @Override
  protected Runnable doInBackground(String... urls) {
    TrackInfo info = null;
    try (InputStream in = open(urls[0])) {
      info = TrackInfo.read(in);
    } catch (IOException e) {
      e.printStackTrace();
    }
    final TrackInfo result = info;
    return new Runnable() {
      @Override
      public void run() {
        listener.onMetadata(result);
      }
    };
  }

  private static InputStream open(String url) throws IOException {
    try {
      // Example: a "file:" url or a web address opens through URL, while "/x/a.mp3" has no
      // protocol and falls through to the file path.
      return new URL(url).openStream();
    } catch (MalformedURLException e) {
      // A plain path has no scheme.
      return new FileInputStream(url);
    }
  }
}
