/*
 * Covers the playlist side of the app. It checks the screen's manager on a first start and on
 * later starts, then the same LOAD, EXPAND, SAVE and CANCEL handling across all six numbered
 * PlaylistManager services, and then Playlist's cursor, shuffle, loader and builder directly. The
 * managers are watched through their local broadcasts: listen records the last part of each action
 * together with the STATUS string the manager holds in its shared preferences when the broadcast
 * arrives. send starts a service and waits for one more broadcast, so the steps run one at a time.
 * reset clears the broadcast singleton and the screen's static current playlist so nothing carries
 * over between tests.
 */
package com.qualavio.forlifeg.berenk;

import static com.qualavio.forlifeg.berenk.Playlist.AdvanceCause.MANUAL;
import static com.qualavio.forlifeg.berenk.Playlist.AdvanceCause.TRACK_ENDED;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.IntentService;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The screen's playlist, the other five playlist managers, and the Playlist rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class PlaylistTest {
  /**
   * P prefixes every action, preference file and class name built below; X prefixes the managers'
   * intent extras.
   */
  static final String P = "com.qualavio.forlifeg.berenk.", X = P + "PlaylistManager.extra.";
  /**
   * The file the screen's manager writes and reads on its next start.
   */
  static final String FILE = "Audio486569_playlist.json";
  /**
   * Titles of the shipped playlist, in the order the rows must show them.
   */
  static final List<String> TRACKS = asList("Tone A", "Tone B", "Tone C", "Local radio");
  /**
   * Filled by the receiver that listen registers; send and the CANCEL step wait on its size.
   */
  final List<String> heard = new ArrayList<>();
  AndroidHost host;

  @Before
  public void reset() {
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // The screen's current playlist is static, so without clearing it a start would find the
    // previous test's playlist.
    Audio486569_PlaylistManager.setCurrentPlaylist(null);
    host = new AndroidHost();
  }

  /** Records each broadcast of the manager as "BROADCAST:status kept in its preferences". */
  void listen(String manager) {
    // prefs is read inside onReceive, so the status recorded is the one stored when the broadcast
    // arrives.
    SharedPreferences prefs = host.app.getSharedPreferences(P + manager + ".PlaylistManager", 0);
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(P + manager + ".PlaylistManager.broadcast." + b);
    }
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent i) {
        // replaceAll keeps only what follows the last dot, so a LOADED broadcast with status FRESH
        // is recorded as PLAYLIST_LOADED:FRESH, and a missing status leaves nothing after the
        // colon.
        heard.add(i.getAction().replaceAll(".*\\.", "") + ":" + prefs.getString("STATUS", ""));
      }
    }, filter);
  }

  ActivityController<Audio486569> start() {
    ActivityController<Audio486569> screen = Robolectric.buildActivity(Audio486569.class).setup();
    host.settle();
    return screen;
  }

  // The screen's manager saves right after EXPANDED, so the status seen then is left out.
  String heardOnScreen() {
    return heard.toString().replaceAll("EXPANDED:\\w+", "EXPANDED");
  }

  List<String> rows(Audio486569 screen) {
    // Only rows the RecyclerView has laid out are read, so the result matches TRACKS only when
    // every row fits on screen.
    RecyclerView list = screen.findViewById(R.id.recycler);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
    }
    return titles;
  }

  Playlist load(String file) throws Exception {
    // Reads a saved file through the same loader the managers use; a missing file throws, as the
    // loader test shows.
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(host.app, file);
    return loader.getPlaylist(host.app);
  }

  static String describe(Playlist p) {
    // Joins every field of the playlist, then one line per item, so two playlists compare as text
    // and any field lost by save, load or build shows in the diff.
    StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.owner + "|" + p.description + "|" + p.author
        + "|" + p.category + "|" + p.artwork + "|" + p.shuffleMode + "|" + p.repeatMode + "|" + p.currentIndex());
    for (int i = 0; i < p.size(); i++) {
      AudioItem t = p.getItem(i);
      s.append("\n").append(String.join("|", t.title, t.url, t.description, t.type.name(), t.artist, t.album, t.year));
    }
    return s.toString();
  }

  @Test
  public void firstStartExpandsTheShippedPlaylistShowsItAndSavesIt() throws Exception {
    listen("Audio486569");
    Audio486569 screen = start().get();
    // No saved file exists yet, so NOT_FOUND comes first, then the shipped list is expanded and
    // saved, and the saved file holds all four tracks.
    assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED:SAVED]", heardOnScreen());
    assertEquals(TRACKS, rows(screen));
    assertEquals(4, load(FILE).size());
  }

  @Test
  public void nextStartWithinADayLoadsTheSavedFileInstead() throws Exception {
    // A first screen is run through its whole life so the playlist file exists before the second
    // start.
    start().pause().stop().destroy();
    host.settle();
    listen("Audio486569");
    Audio486569 screen = start().get();
    // Loaded while FRESH; the screen then writes it back.
    assertEquals("[PLAYLIST_LOADED:FRESH, PLAYLIST_SAVED:SAVED]", heardOnScreen());
    assertEquals(TRACKS, rows(screen));
  }

  Intent intent(Class<?> type, String m, String action) {
    // The action is built as P, then Audio plus the number, then .PlaylistManager.action. and the
    // name; the component ties it to that manager's class.
    return new Intent(P + "Audio" + m + ".PlaylistManager.action." + action, null, host.app, type);
  }

  void send(Intent intent) {
    // Waits until at least one more broadcast has arrived than before, so each step's answer is
    // recorded before the next intent goes out.
    int before = heard.size();
    host.app.startService(intent);
    host.await(() -> heard.size() > before);
  }

  @Test
  public void eachManagerAnswersItsOwnIntentsAndKeepsItsStatus() throws Exception {
    // A truncated JSON file that every manager must report as ERROR_LOADING.
    try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
      out.write("{\"id\":".getBytes());
    }
    for (String m : new String[] {"486569", "486559", "486576", "486582", "486585", "486586"}) {
      // Each round saves a new source.json whose id names this manager's number and whose
      // description, author, category and artwork must survive the expansion and the save.
      Playlist source = new Playlist("Audio486569/" + m, "Mix", new ArrayList<>());
      source.description = "d";
      source.author = "a";
      source.category = "c";
      source.artwork = "w";
      new Playlist.PlaylistLoader(source).save(host.app, "source.json");
      // The 5 ms pause makes the file at least that old, so a MAX_AGE_MILLISECS of 1 finds it
      // STALE while the next load, with no limit, finds it FRESH.
      Thread.sleep(5);
      heard.clear();
      listen("Audio" + m);
      Class<?> type = Class.forName(P + "Audio" + m + "_PlaylistManager");
      // The four loads answer, in order, NOT_FOUND, ERROR_LOADING, STALE and FRESH.
      send(intent(type, m, "LOAD").putExtra(X + "FILENAME", "none.json"));
      send(intent(type, m, "LOAD").putExtra(X + "FILENAME", "broken.json"));
      send(intent(type, m, "LOAD").putExtra(X + "FILENAME", "source.json").putExtra(X + "MAX_AGE_MILLISECS", 1L));
      send(intent(type, m, "LOAD").putExtra(X + "FILENAME", "source.json"));
      // AudioService waits for this playlist's second track and gets it from the expansion.
      host.audioService.play(new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
          .putExtra(AudioService.EXTRA_PLAYLIST_ID, source.id));
      // EXPAND receives the same four parallel resource arrays of files, titles, descriptions and
      // types that the screen ships.
      send(intent(type, m, "EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio486569_track_files)
          .putExtra(X + "TITLES_RES_ID", R.array.Audio486569_track_titles)
          .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio486569_track_descriptions)
          .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio486569_track_types));
      assertEquals(m, "Tone B", host.audioService.getCurrentTitle());
      send(intent(type, m, "SAVE").putExtra(X + "FILENAME", m + ".json"));
      // A CANCEL reaches the running service at once; the load it still has to do is dropped.
      @SuppressWarnings("unchecked")
      ServiceController<?> running = Robolectric.buildService((Class<IntentService>) type).create();
      // Start ids 1 and 2 deliver CANCEL before the LOAD is handled, so that LOAD is answered with
      // ERROR:CANCELLED_LOADING instead of a load.
      running.withIntent(intent(type, m, "CANCEL")).startCommand(0, 1);
      running.withIntent(intent(type, m, "LOAD").putExtra(X + "FILENAME", m + ".json")).startCommand(0, 2);
      // Seven broadcasts in all: four loads, the expansion, the save and the cancelled load.
      host.await(() -> heard.size() == 7);
      assertEquals(m, asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:ERROR_LOADING",
          "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED:FRESH", "PLAYLIST_EXPANDED:EXPANDED", "PLAYLIST_SAVED:SAVED",
          "ERROR:CANCELLED_LOADING"), heard);
      Playlist saved = load(m + ".json");
      // The four descriptive fields come back joined as dacw, and the count of 4 shows that the
      // expanded tracks were saved.
      assertEquals(m, "Audio486569/" + m + " Mix dacw 4", saved.id + " " + saved.name + " " + saved.description
          + saved.author + saved.category + saved.artwork + " " + saved.size());
    }
  }

  @Test
  public void cursorFollowsCauseAndRepeatModeAndShufflePlaysEachTrackOnceFromTheCurrent() {
    List<AudioItem> items = new ArrayList<>();
    for (int i = 0; i < 30; i++) {
      items.add(new AudioItem("t" + i, "t" + i + ".mp3", "", AudioItem.Type.ASSET));
    }
    Playlist p = new Playlist("f/p", "p", items);
    p.setCurrentIndex(29);
    // At the last index with repeat OFF, a track ending does not advance.
    assertFalse(p.advance(TRACK_ENDED));
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK replays the same index when a track ends, but a MANUAL advance past the end still
    // fails; only ALL_TRACKS wraps, from 29 to 0 and back again with previous.
    assertTrue(p.advance(TRACK_ENDED));
    assertEquals(29, p.currentIndex());
    assertFalse(p.advance(MANUAL));
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(p.advance(MANUAL));
    assertEquals(0, p.currentIndex());
    assertTrue(p.previous());
    assertEquals(29, p.currentIndex());
    p.repeatMode = Playlist.RepeatMode.OFF;
    p.setCurrentIndex(0);
    // With repeat OFF, previous from index 0 fails.
    assertFalse(p.previous());

    p.setCurrentIndex(5);
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Shuffling with index 5 current starts the new order at 5: 29 MANUAL advances reach each of
    // the other 29 indices exactly once, a 30th fails under OFF, and 29 previous steps walk back
    // to 5.
    p.shuffle();
    Set<Integer> played = new HashSet<>(asList(p.currentIndex()));
    for (int n = 1; n < 30; n++) {
      assertTrue(p.advance(MANUAL));
      assertTrue(played.add(p.currentIndex()));
    }
    assertFalse(p.advance(MANUAL));
    for (int n = 1; n < 30; n++) {
      assertTrue(p.previous());
    }
    assertEquals(5, p.currentIndex());
  }

  @Test
  public void loaderSavesAPlaylistWholeAndLoadsItBackOrFails() throws Exception {
    AudioItem live = new AudioItem("Radio", "http://localhost:8765/stream", "on air", AudioItem.Type.LIVE);
    AudioItem tone = new AudioItem("Tone", "tone.mp3", "short", AudioItem.Type.ASSET);
    tone.artist = "Ar";
    tone.album = "Al";
    tone.year = "2020";
    // Repeated items of both types, the two modes, the shuffle and current index 2 must all
    // survive the round trip, as compared by describe and isSame.
    Playlist p = new Playlist("Audio486569/p", "Name", new ArrayList<>(asList(tone, live, tone, live)));
    p.owner = "o";
    p.description = "d";
    p.author = "a";
    p.category = "c";
    p.artwork = "w";
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.setCurrentIndex(2);
    p.shuffle();
    Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
    saver.save(host.app, "p.json");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(host.app, "p.json");
    Playlist q = loader.getPlaylist(host.app);
    assertEquals(describe(p), describe(q));
    assertTrue(q.isSame(p));
    // The loader reads back the timestamp that the saver wrote.
    assertEquals(saver.timestamp, loader.timestamp);

    try {
      // A missing file throws FileNotFoundException, while a file that parses but holds items as a
      // number does not throw; the loader marks itself failed instead.
      new Playlist.PlaylistLoader().load(host.app, "none.json");
      fail();
    } catch (FileNotFoundException expected) {
    }
    try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
      out.write("{\"items\": 3}".getBytes());
    }
    Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
    bad.load(host.app, "bad.json");
    assertTrue(bad.isFailed());
  }

  @Test
  public void builderExpandsM3uEntriesUnderThePlaylistFolderAndStopsWhenCancelled() {
    // The key's folder part is where the m3u entries are looked up, and with AUTOMATIC expansion
    // their tracks take the entry's place; a built playlist has no current track, shown as -1.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app).withResources(host.app,
        R.array.Audio486569_track_files, R.array.Audio486569_track_titles,
        R.array.Audio486569_track_descriptions, R.array.Audio486569_track_types);
    builder.key = "Audio486569/p";
    builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    assertEquals("Audio486569/p||null|null|null|null|null|SEQUENTIAL|OFF|-1\n"
        + "Tone A|tone_a.mp3|A short 440 Hz tone.|ASSET|Berenk Tones|First Tones|2021\n"
        + "Tone B|tone_b.mp3|Tones listed in a playlist file.|ASSET|Berenk Tones|More Tones|2022\n"
        + "Tone C|tone_c.mp3|Tones listed in a playlist file.|ASSET|Berenk Tones|More Tones|2023\n"
        + "Local radio|http://localhost:8765/stream|A live stream from a server on this machine.|LIVE|||",
        describe(builder.build()));

    // Empty title and description arrays are accepted here; cancelling before build leaves the
    // playlist empty, even of the plain asset entry ahead of the m3u.
    Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("Audio486569/p", "P")
        .expand(new String[] {"tone_a.mp3", "more_tones.m3u"}, new String[0], new String[0], new String[] {"asset", "playlist"});
    cancelled.cancel();
    assertEquals(0, cancelled.build().size());
    assertTrue(cancelled.isCancelled());
  }
}
