/*
 * Drives the screen's "Track info" action end to end through Robolectric and exercises the tag
 * reader and the two metadata tasks directly. Live-stream tests start a local HTTP server on port
 * 8765 whose /7.html handler counts requests in hits and, when hold is set, blocks on the release
 * latch so a lookup can be caught in flight. The screen tests first see a progress dialog, then
 * wait for the info dialog and read which sections it shows. The lower tests build ID3 tags byte
 * by byte and call the tasks' doInBackground and run on the test thread.
 */
package com.qualavio.forlifeg.berenk;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Track info on the screen, the tag reader and the stream statistics lookup. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

  /**
   * Row index of the live stream in the screen's list, whose title shows as "Local radio".
   */
  private static final int LIVE_ROW = 3;
  private final AtomicInteger hits = new AtomicInteger();
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Volatile because the server's handler thread reads it.
   */
  private volatile boolean hold;
  private HttpServer server;
  private AndroidHost host;
  private ActivityController<Audio486569> controller;

  @After
  public void stopServer() {
    // Releases any handler still blocked by hold before stopping, so the server thread isn't left
    // waiting on the latch.
    release.countDown();
    if (server != null) server.stop(0);
  }

  /** A server for the live stream's address whose /7.html answers with the given type and body. */
  private void serve(String type, String body) throws Exception {
    // The port is fixed, so the lookup tests below must stop one server before serving again on
    // the same port.
    server = HttpServer.create(new InetSocketAddress(8765), 0);
    server.createContext("/7.html", exchange -> {
      hits.incrementAndGet();
      if (hold) try { release.await(); } catch (InterruptedException e) { }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    });
    server.start();
  }

  private Audio486569 open() {
    host = new AndroidHost();
    controller = Robolectric.buildActivity(Audio486569.class).setup();
    host.settle();
    return controller.get();
  }

  /** Long press on a row, then "Track info". */
  private static void trackInfo(Audio486569 screen, int row) {
    // The item id carries the row, and group 6 selects the Track info entry.
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(6);
    screen.onContextItemSelected(item);
  }

  private static Dialog shownInfo() {
    Dialog d = ShadowDialog.getLatestDialog();
    // Returns null while only the progress dialog is up, so awaitInfo keeps waiting until the real
    // info dialog is showing.
    return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
  }

  private Dialog awaitInfo() {
    host.await(() -> shownInfo() != null);
    return shownInfo();
  }

  /** The text of a section, or null when the dialog hides it. */
  private static String shown(Dialog d, int id) {
    TextView v = d.findViewById(id);
    // Both INVISIBLE and GONE count as hidden.
    return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
  }

  @Test
  public void assetTrackShowsItsTags() {
    Audio486569 screen = open();
    trackInfo(screen, 0);
    // The lookup runs in the background, so right after the tap only the progress dialog is
    // showing.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    Dialog info = awaitInfo();
    assertEquals("Tone A", shown(info, R.id.title_text));
    assertEquals("Berenk Tones", shown(info, R.id.artist_text));
    assertEquals("First Tones", shown(info, R.id.album_text));
    assertEquals("2021", shown(info, R.id.year_text));
    assertNull(shown(info, R.id.shoutcast_text));
    assertEquals("A short 440 Hz tone.", shown(info, R.id.description_text));

    // Rotated while the lookup runs, the screen looks it up again before its playlist is back.
    // Android prepares the restored progress dialog; Robolectric's dialog shadow leaves it to us.
    info.dismiss();
    trackInfo(screen, 0);
    controller.recreate().get().onPrepareDialog(3, new ProgressDialog(controller.get()));
    assertEquals("Tone A", shown(awaitInfo(), R.id.title_text));
  }

  @Test
  public void liveStreamWithStatisticsAddsTheStreamSection() throws Exception {
    // The fields map as listeners 12, online flag 1, peak 25, max 100, unique 10 and bitrate 128,
    // and everything after the sixth comma is the song, which keeps its own comma.
    serve("text/html", "<html><head></head><body>12,1,25,100,10,128,Band, The - Song</body></html>");
    trackInfo(open(), LIVE_ROW);
    Dialog info = awaitInfo();
    String sep = System.lineSeparator();
    assertEquals("Local radio" + sep + sep + "Band, The - Song", shown(info, R.id.title_text));
    assertEquals(String.join(sep, "Stream is online", "Listeners: 12 (10 unique)", "Peak listeners: 25",
        "Max listeners: 100", "Bitrate: 128 kbps"), shown(info, R.id.shoutcast_text));
    assertNull(shown(info, R.id.artist_text));
  }

  @Test
  public void plainHtmlPageGivesTheTitleAloneAndIsNotAskedAgain() throws Exception {
    serve("text/html", "<html><body><h1>It works</h1></body></html>");
    Audio486569 screen = open();
    trackInfo(screen, LIVE_ROW);
    Dialog info = awaitInfo();
    assertEquals("Local radio", shown(info, R.id.title_text));
    assertNull(shown(info, R.id.shoutcast_text));
    assertNotNull(shown(info, R.id.description_text));
    info.dismiss();
    host.settle();

    // The second request is answered without the server: hits stays at 1, and idling the main
    // looper alone is enough to show the dialog.
    trackInfo(screen, LIVE_ROW);
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals("Local radio", shown(shownInfo(), R.id.title_text));
    assertEquals(1, hits.get());
  }

  @Test
  public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
    hold = true;
    serve("text/html", "<html><body>1,1,1,1,1,64,Song</body></html>");
    Audio486569 screen = open();
    trackInfo(screen, LIVE_ROW);
    // Waits until the request has reached the server and is blocked there, so the cancel happens
    // mid-lookup.
    host.await(() -> hits.get() == 1);
    Dialog progress = ShadowDialog.getLatestDialog();
    progress.cancel();
    release.countDown();
    host.settle();
    // After the held response is released, no info dialog follows the cancelled progress dialog.
    assertSame(progress, ShadowDialog.getLatestDialog());
    assertFalse(progress.isShowing());
  }

  // --- the rules underneath

  private static byte[] tag(int version, int flags, byte[] body) {
    // Writes the 10-byte header "ID3", version, revision 0 and flags, with the size split into
    // four 7-bit bytes. For n = 200 these are 0, 0, 1, 72.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int n = body.length;
    out.writeBytes(new byte[] {'I', 'D', '3', (byte) version, 0, (byte) flags,
        (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
    out.writeBytes(body);
    return out.toByteArray();
  }

  /** A text frame; v2.4 counts its size in 7-bit bytes, v2.3 in 8-bit ones. */
  private static byte[] frame(int version, String id, int encoding, byte[] text) {
    // n counts the encoding byte as well as the text. The 209-byte album below gives n = 210,
    // written as 0, 0, 1, 82 in v2.4 and as 0, 0, 0, 210 in v2.3.
    int n = text.length + 1, shift = version == 4 ? 7 : 8, mask = version == 4 ? 0x7f : 0xff;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
    out.writeBytes(new byte[] {(byte) (n >> 3 * shift & mask), (byte) (n >> 2 * shift & mask),
        (byte) (n >> shift & mask), (byte) (n & mask), 0, 0, (byte) encoding});
    out.writeBytes(text);
    return out.toByteArray();
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) out.writeBytes(p);
    // The zero padding counts in the tag size, so the reader has to stop at it instead of taking
    // it for a frame.
    out.writeBytes(new byte[20]); // padding
    return out.toByteArray();
  }

  @Test
  public void trackInfoReadsId3v23AndV24AndNoTag() throws Exception {
    // v2.3 with an extended header (its size excludes its own field) and UTF-16 text.
    byte[] v23 = tag(3, 0x40, concat(new byte[] {0, 0, 0, 6, 0, 0, 0, 0, 0, 0},
        frame(3, "TPE1", 1, "Ärtist".getBytes(StandardCharsets.UTF_16)),
        frame(3, "TYER", 0, "1999".getBytes(StandardCharsets.ISO_8859_1))));
    // Java's UTF_16 encoder writes a byte-order mark, which the encoding-1 frame relies on. The
    // 0x40 flag marks the extended header.
    TrackInfo info = TrackInfo.read(new ByteArrayInputStream(v23));
    assertEquals("Ärtist", info.artist);
    assertEquals("1999", info.year);
    // A frame missing from the tag reads as an empty string, not null.
    assertEquals("", info.album);

    // v2.4: a frame longer than 127 bytes, UTF-8 text and a TDRC timestamp.
    String album = "Ålbum ".repeat(30).trim();
    byte[] v24 = tag(4, 0, concat(frame(4, "TALB", 3, album.getBytes(StandardCharsets.UTF_8)),
        frame(4, "TPE1", 3, "Ünit".getBytes(StandardCharsets.UTF_8)),
        frame(4, "TDRC", 3, "2019-05-01".getBytes(StandardCharsets.UTF_8))));
    info = TrackInfo.read(new ByteArrayInputStream(v24));
    assertEquals(album, info.album);
    assertEquals("Ünit", info.artist);
    // Only the year part of the TDRC timestamp is kept.
    assertEquals("2019", info.year);

    // Audio with no "ID3" header, and an empty stream, both give null instead of an empty
    // TrackInfo.
    assertNull(TrackInfo.read(new ByteArrayInputStream(new byte[] {(byte) 0xff, (byte) 0xf3, 0, 0, 0, 0, 0, 0, 0, 0, 0})));
    assertNull(TrackInfo.read(new ByteArrayInputStream(new byte[0])));
  }

  @Test
  public void httpLookupErrorsReportTheirCodeAndStillEndWithTheEmptyResult() throws Exception {
    String url = "http://localhost:8765/stream";
    server = HttpServer.create(new InetSocketAddress(8765), 0); // no 7.html: an HTML 404 page
    server.start();
    // Each failure reports the URL and a code and is still followed by the empty result: -1 for
    // the HTML 404 page, -3 for a non-HTML audio reply and -2 when nothing is listening.
    assertEquals(List.of(url, -1, PlaylistResult.empty()), lookup(url));
    server.stop(0);
    serve("audio/mpeg", "\u00ff\u00fb stream bytes");
    assertEquals(List.of(url, -3, PlaylistResult.empty()), lookup(url));
    server.stop(0);
    // Cleared so stopServer does not stop this server a second time.
    server = null;
    int port;
    // Asks the system for a free port and closes its socket again, so the lookup finds no listener
    // on that port.
    try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
    String closed = "http://localhost:" + port + "/stream";
    assertEquals(List.of(closed, -2, PlaylistResult.empty()), lookup(closed));
  }

  @Test
  public void localTaskReadsAPathOrAUrl() throws Exception {
    java.io.File file = java.io.File.createTempFile("track", ".mp3");
    java.nio.file.Files.write(file.toPath(), tag(3, 0, concat(frame(3, "TPE1", 0, new byte[] {'A'}))));
    List<TrackInfo> got = new ArrayList<>();
    for (String url : new String[] {file.getPath(), file.toURI().toString(), file.getPath() + ".gone"}) {
      // A plain path and a file URI both read the tag, while a missing file delivers null to the
      // listener.
      new LocalMetadataTask(got::add).doInBackground(url).run();
    }
    assertEquals("A", got.get(0).artist);
    assertEquals("A", got.get(1).artist);
    assertNull(got.get(2));
    file.delete();
  }

  private static List<Object> lookup(String url) {
    // Records the callbacks in order: an error adds its message and code, and a load adds the
    // result.
    List<Object> calls = new ArrayList<>();
    new HttpMetadataTask(new HttpMetadataTask.PlaylistListener() {
      @Override public void onPlaylistLoaded(PlaylistResult result) { calls.add(result); }
      @Override public void onPlaylistError(String message, int code) { calls.add(message); calls.add(code); }
    }).doInBackground(url).run();
    return calls;
  }
}
