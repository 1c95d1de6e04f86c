/*
 * Fetches /7.html from the stream's host and port on the background thread, pulls seven
 * comma-separated fields out of its body with STATS, and returns a Runnable for the main thread. A
 * match fills a PlaylistResult for onPlaylistLoaded. Any other outcome calls onPlaylistError with
 * the stream url and a negative code, then onPlaylistLoaded with an empty result.
 */
package com.qualavio.forlifeg.berenk;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its Shoutcast statistics page.
 */
final class HttpMetadataTask extends MetadataTask<String> {

  interface PlaylistListener {
    void onPlaylistLoaded(PlaylistResult result);
    void onPlaylistError(String message, int code);
  }

  // Shoutcast sends the stream itself instead of the page to clients that are not browsers.
  private static final String USER_AGENT =
    "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

  // currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle;
  // the title may hold commas, so it takes the rest of the body.
  private static final Pattern STATS = Pattern.compile(
    "<body[^>]*>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>",
    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private final PlaylistListener listener;

  HttpMetadataTask(PlaylistListener listener) {
    this.listener = listener;
  }

  @Override
  protected Runnable doInBackground(String... urls) {
    final String streamUrl = urls[0];
    int code;
    try {
      URL stream = new URL(streamUrl);
      URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection) page.openConnection();
      connection.setRequestProperty("User-Agent", USER_AGENT);
      try {
        // getContentType would hide a network failure as a missing type.
        connection.getResponseCode();
        String type = connection.getContentType();
        // A missing type, or one without "html", gives code -3 without reading the body.
        if (type != null && type.contains("html")) {
          Matcher stats = STATS.matcher(readBody(connection));
          // Example body "<body>12,1,40,500,30,128,Artist - Song, Live</body>" gives 12, 1, 40,
          // 500, 30 and 128, and the title "Artist - Song, Live".
          if (stats.find()) {
            final PlaylistResult result = new PlaylistResult(stats.group(7));
            result.currentListeners = Integer.parseInt(stats.group(1));
            result.online = Integer.parseInt(stats.group(2));
            result.peakListeners = Integer.parseInt(stats.group(3));
            result.maxListeners = Integer.parseInt(stats.group(4));
            result.listenerLimit = Integer.parseInt(stats.group(5));
            result.bitrate = Integer.parseInt(stats.group(6));
            return new Runnable() {
              @Override
              public void run() {
                listener.onPlaylistLoaded(result);
              }
            };
          }
          // An HTML page without the statistics, such as a server's error page, gives -1.
          code = -1;
        } else {
          code = -3;
        }
      } finally {
        // Disconnects on success and on failure, after the body has been read.
        connection.disconnect();
      }
    } catch (IOException e) {
      // Any IOException, from a malformed url, the connection or the read, gives -2.
      code = -2;
    }
    final int error = code;
    return new Runnable() {
      @Override
      public void run() {
        listener.onPlaylistError(streamUrl, error);
        // The empty result still ends the lookup, so the screen shows the title alone.
        listener.onPlaylistLoaded(PlaylistResult.empty());
      }
    };
  }

  private static String readBody(HttpURLConnection connection) throws IOException {
    // A server without the page still answers with an error page, which tells its kind.
    InputStream error = connection.getErrorStream();
    StringBuilder body = new StringBuilder();
    // The body is decoded as UTF-8 whatever charset the server names.
    try (Reader reader = new InputStreamReader(error != null ? error : connection.getInputStream(), "UTF-8")) {
      char[] buffer = new char[4096];
      int count;
      while ((count = reader.read(buffer)) != -1) {
        body.append(buffer, 0, count);
      }
    }
    return body.toString();
  }
}
