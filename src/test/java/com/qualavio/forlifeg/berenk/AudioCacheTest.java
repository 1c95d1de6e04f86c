/*
 * Tests AudioCacheService end to end against a local HttpServer on a free port. The server serves
 * canned bodies and records each request path with its Accept header. Intents go out through
 * host.app and AndroidHost delivers them, while a local receiver collects every AudioCache
 * broadcast in heard. Helpers start a download and wait for a broadcast whose extras contain given
 * values. The later tests use AudioCacheMap directly, covering listener notices, file names,
 * merging and the stream format. setUp and tearDown clear static fields by reflection, so each
 * test begins with a new LocalBroadcastManager and no registered cache maps.
 */
package com.qualavio.forlifeg.berenk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.qualavio.forlifeg.berenk.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService and the cache it stands on, against an HTTP server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Prefix of actions and broadcasts; X is the prefix of extra keys.
   */
  static final String P = "com.qualavio.forlifeg.berenk.";
  static final String X = P + "extra.";
  /**
   * 50000 zero bytes. They are sent whole for ordinary paths and as 200 chunks of 1000 bytes for
   * slow ones.
   */
  static final byte[] BODY = new byte[50000];
  final ExecutorService threads = Executors.newCachedThreadPool();
  final List<Intent> heard = new ArrayList<>();
  /**
   * Synchronized because the server's handler threads add entries while the test thread reads
   * them.
   */
  final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  HttpServer server;
  String base;
  AndroidHost host;

  @Before
  public void setUp() throws Exception {
    // Static state outlives a test: a fresh broadcast manager and no cache maps from earlier tests.
    clear(LocalBroadcastManager.class, "mInstance");
    clear(AudioCacheService.class, "caches");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 lets the system pick a free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // A cached pool, so a slow download never holds up other requests.
    server.setExecutor(threads);
    server.createContext("/", this::serve);
    server.start();
    base = "http://localhost:" + server.getAddress().getPort() + "/";
    host = new AndroidHost();
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
      filter.addAction(P + "AudioCache.broadcast." + b);
    }
    // A filter matches an intent only if it lists every category the intent carries, so broadcasts
    // that carry CATEGORY_DEFAULT need it here.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      // Keeps broadcasts in arrival order; heard(...) returns the earliest match.
      @Override public void onReceive(Context context, Intent intent) { heard.add(intent); }
    }, filter);
  }

  @After
  public void tearDown() throws Exception {
    server.stop(0);
    threads.shutdownNow();
    clear(LocalBroadcastManager.class, "mInstance");
    clear(AudioCacheService.class, "caches");
  }

  // *.ogg is audio, *.html a web page, slow* trickles for ten seconds, missing* is 404.
  void serve(HttpExchange exchange) throws IOException {
    // Paths map to answers as described above the method; the Content-Type is text/html only for
    // .html paths.
    String path = exchange.getRequestURI().getPath();
    boolean slow = path.startsWith("/slow");
    requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
    if (path.startsWith("/missing")) {
      // A length of -1 sends the status with no body.
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    // A length of 0 selects chunked encoding. 200 writes of 1000 bytes with 50 ms pauses take
    // about ten seconds.
    exchange.sendResponseHeaders(200, slow ? 0 : BODY.length);
    try (OutputStream out = exchange.getResponseBody()) {
      for (int i = 0; i < (slow ? 200 : 1); i++) {
        out.write(BODY, 0, slow ? 1000 : BODY.length);
        out.flush();
        if (slow) Thread.sleep(50);
      }
    } catch (IOException | InterruptedException e) {
      // the client went away
    }
  }

  /**
   * Nulls a static field; the field must be declared by that class itself.
   */
  static void clear(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, null);
  }

  Intent cacheIntent(String action) {
    return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
  }

  // The first AudioCache broadcast of that kind whose extras hold all the values
  Intent heard(String broadcast, Object... values) {
    // Extras are compared by value only, keys ignored. heard("STATUS_CHANGE", url, "ERROR")
    // matches when one extra holds the url and another holds "ERROR". With no values, any
    // broadcast of that kind matches.
    for (Intent intent : heard) {
      Bundle extras = intent.getExtras();
      List<Object> found = new ArrayList<>();
      for (String key : extras.keySet()) found.add(extras.get(key));
      if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast) && found.containsAll(Arrays.asList(values))) {
        return intent;
      }
    }
    return null;
  }

  Intent await(String broadcast, Object... values) {
    // The lambda's result is not kept, so the match is looked up again.
    host.await(() -> heard(broadcast, values) != null);
    return heard(broadcast, values);
  }

  Intent download(String name) {
    host.app.startService(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", base + name));
    // Matches DOWNLOADED by its url extra and waits up to ten seconds.
    return await("DOWNLOADED", base + name);
  }

  AudioCacheService cache() {
    // The service exists only after some intent reaches it; START is sent just to create it.
    if (host.service(AudioCacheService.class) == null) {
      host.app.startService(cacheIntent("START"));
      host.settle();
    }
    return host.service(AudioCacheService.class);
  }

  @Test
  public void downloadStoresTheFileMarksItAndSendsTheAutoplayIntent() throws Exception {
    String url = base + "a.ogg";
    Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class).putExtra(X + "TRACK_INDEX", 3);
    // The PendingIntent wraps an explicit AudioService PLAY intent with TRACK_INDEX 3.
    host.app.startService(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true)
        .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
    File file = new File(await("DOWNLOADED", url).getStringExtra(X + "TO_PATH"));

    // The autoplay intent is still queued because await returns as soon as DOWNLOADED is heard,
    // before another step would deliver it.
    Intent started = shadowOf(host.app).getNextStartedService();
    assertTrue(started.filterEquals(play));
    assertEquals(3, started.getIntExtra(X + "TRACK_INDEX", 0));
    assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    // Exactly one request was made, asking only for audio.
    assertEquals(Arrays.asList("/a.ogg audio/*"), requests);
    assertNotNull(heard("STATUS_CHANGE", url, "DOWNLOADED"));
    assertEquals(file.getPath(), cache().getFilePath(url));
    assertTrue(cache().isInCache(url));

    // Asked again, the file is already there: nothing is fetched and the service leaves the foreground.
    assertTrue(cache().enqueueDownload(url));
    assertTrue(shadowOf(cache()).isForegroundStopped());
    assertEquals(1, requests.size());
  }

  @Test
  public void webPageOrFailedRequestEndsInErrorWithoutAFile() {
    // A text/html answer and a 404 must both end in ERROR.
    for (String name : new String[] {"page.html", "missing.ogg"}) {
      String url = base + name;
      host.app.startService(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", url));
      await("STATUS_CHANGE", url, "ERROR");
      assertFalse(name, cache().isInCache(url));
      // getFilePath still gives a path for a failed entry, but no file may exist there.
      assertFalse(name, new File(cache().getFilePath(url)).exists());
    }
    assertNotNull(heard("ERROR"));
  }

  @Test
  public void cancelWhileDownloadingEndsInCancelled() {
    String url = base + "slow.ogg";
    host.app.startService(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", url));
    // slow.ogg takes about ten seconds, so DOWNLOADING is seen well before it ends.
    await("STATUS_CHANGE", url, "DOWNLOADING");
    cache().cancelDownload(url);
    await("STATUS_CHANGE", url, "CANCELLED");
    assertFalse(cache().isInCache(url));
    assertFalse(new File(cache().getFilePath(url)).exists());
  }

  @Test
  public void savedCacheComesBackInANewService() {
    AudioCacheService first = cache();
    first.select("songs.dat");
    download("a.ogg");
    host.app.startService(cacheIntent("SAVE_CACHE"));
    await("SAVED", "songs.dat");

    // The first instance stops itself, so the host destroys it when the next intent comes.
    first.stopSelf();
    // Clearing the registered map makes the new service read the saved file instead of reusing the
    // map in memory.
    AudioCacheService.registerCacheMap("songs.dat", null); // a new process has no maps
    host.app.startService(cacheIntent("LOAD_CACHE").putExtra(X + "FILENAME", "songs.dat"));
    host.settle();
    AudioCacheService second = cache();
    assertNotSame(first, second);
    second.select("songs.dat");
    assertTrue(second.isInCache(base + "a.ogg"));
  }

  @Test
  public void deleteRemovesTheFile() {
    File file = new File(download("a.ogg").getStringExtra(X + "TO_PATH"));
    host.app.startService(cacheIntent("DELETE").putExtra(X + "FROM_URI", base + "a.ogg"));
    await("DELETED", base + "a.ogg");
    assertFalse(file.exists());
    assertFalse(cache().isInCache(base + "a.ogg"));
  }

  @Test
  public void selectAndMergeAcrossTwoCacheFilesKeepEveryEntry() {
    AudioCacheService cache = cache();
    cache.select("a.dat");
    download("one.ogg");
    // two.ogg is asked for while a.dat is current and completes after b.dat is selected; the test
    // expects it found after the merge either way.
    cache.enqueueDownload(base + "two.ogg"); // asked for in a.dat, finished after b.dat is current
    cache.select("b.dat");
    await("DOWNLOADED", base + "two.ogg");
    download("three.ogg");
    cache.mergeCache("a.dat");
    await("LOADED", "a.dat");
    for (String name : new String[] {"one.ogg", "two.ogg", "three.ogg"}) {
      assertTrue(name, cache.isInCache(base + name));
    }
    // Merging is expected to delete a.dat afterwards, off the test thread, hence the wait.
    host.await(() -> !host.app.getFileStreamPath("a.dat").exists());
  }

  @Test
  public void mapTellsItsListenerOfEachChange() {
    AudioCacheMap map = new AudioCacheMap(null);
    List<String> told = new ArrayList<>();
    map.statusListener = (uri, state) -> told.add(uri + " " + state);
    map.setStatus("u", CacheState.QUEUED);
    // The repeated QUEUED must not be reported, and setDownloaded reports the unchanged
    // DOWNLOADING state.
    map.setStatus("u", CacheState.QUEUED);
    map.setStatus("u", CacheState.DOWNLOADING);
    map.setDownloaded("u", true);
    assertEquals(Arrays.asList("u QUEUED", "u DOWNLOADING", "u DOWNLOADING"), told);
  }

  @Test
  public void mapNamesFilesInItsDirectory() {
    AudioCacheMap map = new AudioCacheMap(null);
    String url = "http://h/x/song.mp3?id=1";
    // The extension comes from the path and ignores the query. A dot only in a directory gives no
    // extension, and different paths give different names.
    String name = map.createFileName(url);
    assertTrue(name, name.endsWith(".mp3"));
    assertFalse(map.createFileName("http://h/x.y/live").contains("."));
    assertNotEquals(name, map.createFileName("http://h/y/song.mp3?id=1"));
    map.setStatus(url, CacheState.QUEUED);
    // An entry without a file name has the path "".
    assertEquals("", map.getPath(url));
    map.setFileName(url, name);
    assertEquals(new File(map.getDirectory(), name).getPath(), map.getPath(url));
    assertEquals(map.getPath(url), map.getPath(name)); // callers also pass CacheItem.fileName
  }

  @Test
  public void mergeKeepsEveryEntryAndPrefersDownloadedFiles() throws Exception {
    List<String> deleted = new ArrayList<>();
    // Each deletion is recorded as key and ok flag.
    AudioCacheMap mine = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + ok));
    AudioCacheMap other = new AudioCacheMap(null);
    File old = new File(mine.getDirectory(), "old.ogg");
    old.getParentFile().mkdirs();
    assertTrue(old.createNewFile());
    // "replaced" points at old.ogg, which exists on disk; all three entries are downloaded.
    for (String key : new String[] {"kept", "replaced", "mine"}) {
      mine.setFileName(key, key.equals("replaced") ? "old.ogg" : key + ".ogg");
      mine.setDownloaded(key, true);
    }
    other.setStatus("kept", CacheState.ERROR);
    other.setFileName("replaced", "new.ogg");
    other.setDownloaded("replaced", true);
    other.setStatus("theirs", CacheState.QUEUED);

    // Expected outcome: mine's downloaded entry beats other's ERROR; other's downloaded file
    // replaces mine's and old.ogg is deleted exactly once; entries found only on either side are
    // kept.
    mine.merge(other);
    assertTrue(mine.isDownloaded("kept") && mine.getPath("kept").endsWith("kept.ogg"));
    assertTrue(mine.getPath("replaced").endsWith("new.ogg"));
    assertTrue(mine.contains("mine") && mine.contains("theirs"));
    // Deletion finishes on another thread, so the test waits for it.
    host.await(() -> !deleted.isEmpty());
    assertEquals(Arrays.asList("replaced true"), deleted);
    assertFalse(old.exists());
  }

  @Test
  public void mapSurvivesItsStreamFormat() throws Exception {
    AudioCacheMap map = new AudioCacheMap(null);
    map.setFileName("http://h/a.ogg", "a_1.ogg");
    map.setDownloaded("http://h/a.ogg", true);
    map.setStatus("http://h/a.ogg", CacheState.DOWNLOADED);
    map.setProgress("http://h/a.ogg", 40);
    map.setStatus("http://h/b.ogg", CacheState.ERROR);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    map.write(out);

    AudioCacheMap back = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()));
    CacheItem a = back.getItem("http://h/a.ogg");
    // used is the flag that setDownloaded set.
    assertEquals(Arrays.asList("a_1.ogg", CacheState.DOWNLOADED, true, 40), Arrays.asList(a.fileName, a.state, a.used, a.progress));
    assertEquals(CacheState.ERROR, back.getStatus("http://h/b.ogg"));
    assertFalse(back.isDownloaded("http://h/b.ogg"));
    try {
      // Bytes that are not in the map's format must raise IOException.
      AudioCacheMap.read(new ByteArrayInputStream("not a cache".getBytes("UTF-8")));
      fail("a damaged file must be reported");
    } catch (IOException expected) {
      // the loader answers ERROR
    }
  }
}
