/*
 * Holds the tracks of one screen and a cursor over them. PlaylistBuilder turns resource string
 * arrays into AudioItems, expanding M3U entries from the assets and filling tags from each asset's
 * own file. It and the other static entry points store the application Context in appContext for
 * later asset reads. advance() and previous() move the cursor through order, which is the identity
 * permutation unless shuffle() has mixed it. PlaylistLoader writes the whole state, order and
 * cursor included, to a private JSON file and reads it back.
 */
package com.qualavio.forlifeg.berenk;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with a cursor that moves as the repeat and shuffle modes say. Asset
 * tracks live under the playlist's folder, which is the part of its id before the last '/'.
 */
public class Playlist {

  private static final String TAG = "Playlist";

  enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /**
   * With a null policy, which the Context builder leaves, PLAYLIST entries stay as single rows
   * that isAvailable() rejects.
   */
  enum ExpandPolicy { AUTOMATIC }

  /**
   * MANUAL is a skip by the user; TRACK_ENDED follows the end of a track and so honours
   * ONE_TRACK.
   */
  enum AdvanceCause { MANUAL, TRACK_ENDED }

  /**
   * Set from the first Context any playlist call receives, so that a builder made from an id and
   * a name alone can still read the asset files it expands.
   */
  private static Context appContext;

  /**
   * id and name are never null, because the constructor maps null to an empty string; folder is
   * derived from id once.
   */
  final String id;
  final String name;
  final String folder;
  String owner;
  String description;
  String author;
  String category;
  String artwork;
  /**
   * volatile, so a write on one thread is seen by reads on another.
   */
  volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  volatile RepeatMode repeatMode = RepeatMode.OFF;
  volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  /**
   * The list is kept as passed, not copied. order and the indices assume its size never changes
   * after construction.
   */
  private final List<AudioItem> items;
  // The play order: a permutation of the item indices, followed while shuffle is on.
  private int[] order;
  /**
   * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
   */
  private int currentIndex = -1;

  /**
   * order starts as 0, 1, 2 and so on, so the play order equals the list order until shuffle()
   * runs.
   */
  Playlist(String id, String name, List<AudioItem> items) {
    this.id = id != null ? id : "";
    this.name = name != null ? name : "";
    this.folder = folderOf(this.id);
    this.items = items;
    this.order = new int[items.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
  }

  private static String folderOf(String id) {
    // Example: "music/rock/list" gives "music/rock", while "list" and "/list", with its slash at
    // 0, give "".
    int slash = id.lastIndexOf('/');
    return slash > 0 ? id.substring(0, slash) : "";
  }

  private static void remember(Context context) {
    // Only the first non-null Context is kept, reduced to its application Context so that no
    // Activity is held.
    if (appContext == null && context != null) {
      appContext = context.getApplicationContext();
    }
  }

  /**
   * True when one of the resource entries is a playlist file that must be expanded into tracks.
   */
  static boolean hasExpandedFiles(Context context, int typesArrayRes, int filesArrayRes) {
    remember(context);
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesArrayRes);
    String[] files = res.getStringArray(filesArrayRes);
    // The loop stops at the shorter array, so unmatched trailing entries are ignored.
    for (int i = 0; i < types.length && i < files.length; i++) {
      if (AudioItem.Type.of(types[i], files[i]) == AudioItem.Type.PLAYLIST) {
        return true;
      }
    }
    return false;
  }

  int size() {
    return items.size();
  }

  boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  AudioItem getItem(int index) {
    // Out-of-range indices, -1 included, give null rather than an exception.
    return isValidIndex(index) ? items.get(index) : null;
  }

  /**
   * A row can be played when it has an address and is not an unexpanded playlist file.
   */
  boolean isAvailable(int index) {
    AudioItem item = getItem(index);
    return item != null && item.url.length() > 0 && item.type != AudioItem.Type.PLAYLIST;
  }

  String urlAt(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.url : null;
  }

  int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      // The first track that isSameTrack accepts wins, so duplicates resolve to the earliest row.
      if (items.get(i).isSameTrack(item)) {
        return i;
      }
    }
    return -1;
  }

  int indexOfUrl(String url) {
    for (int i = 0; i < items.size(); i++) {
      // An exact string match. Every item's url must be non-null, since it is the receiver of
      // equals.
      if (items.get(i).url.equals(url)) {
        return i;
      }
    }
    return -1;
  }

  int currentIndex() {
    return currentIndex;
  }

  void setCurrentIndex(int index) {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  AudioItem currentItem() {
    return getItem(currentIndex);
  }

  /**
   * The same playlist, whatever its contents now: the screen and the service hold copies of it.
   */
  boolean matches(Playlist other) {
    return other != null && id.equals(other.id);
  }

  /**
   * The same playlist with the same tracks in the same order and the same current track.
   */
  boolean isSame(Playlist other) {
    return other == this || (isSameOrder(other) && currentIndex == other.currentIndex);
  }

  boolean isSameOrder(Playlist other) {
    // order is compared even when shuffle is off, so copies with different saved permutations
    // differ here.
    if (!matches(other) || other.items.size() != items.size() || !Arrays.equals(order, other.order)) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).isSameTrack(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * A new random play order that starts with the current track, so the rest follow it.
   */
  void shuffle() {
    Random random = new Random();
    // A Fisher–Yates shuffle: each position from the end swaps with a random position at or before
    // it, so every permutation is equally likely.
    for (int i = order.length - 1; i > 0; i--) {
      int j = random.nextInt(i + 1);
      int swap = order[i];
      order[i] = order[j];
      order[j] = swap;
    }
    // Example: after mixing, order [2, 0, 1] with current track 1 becomes [1, 0, 2]. With no
    // current track the mixed order is kept as it is.
    for (int position = 1; position < order.length && currentIndex != -1; position++) {
      if (order[position] == currentIndex) {
        order[position] = order[0];
        order[0] = currentIndex;
      }
    }
  }

  // Where an item stands in the play order: its index itself unless shuffle is on.
  private int positionOf(int index) {
    // Sequential play order is the list order, so no search is needed. In shuffle mode the index
    // is searched for in order.
    if (shuffleMode != ShuffleMode.SHUFFLE) {
      return index;
    }
    for (int i = 0; i < order.length; i++) {
      if (order[i] == index) {
        return i;
      }
    }
    return -1;
  }

  private int indexAt(int position) {
    return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
  }

  /**
   * Moves to the next track. A track that ended is played again under ONE_TRACK; past the last
   * track the cursor wraps under ALL_TRACKS, and otherwise stays and false is returned.
   */
  boolean advance(AdvanceCause cause) {
    if (items.isEmpty()) {
      return false;
    }
    // Only a track that ended repeats; a MANUAL skip under ONE_TRACK moves on just as under OFF.
    if (cause == AdvanceCause.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
      return true;
    }
    // With no current track the first position is chosen. Example: shuffle order [1, 0, 2] with
    // current track 0 at position 1 moves to position 2, which is track 2.
    int next = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
    // Past the end, OFF and ONE_TRACK stop and leave currentIndex as it was, while ALL_TRACKS
    // wraps to position 0.
    if (next >= items.size()) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      next = 0;
    }
    currentIndex = indexAt(next);
    return true;
  }

  /**
   * Moves to the previous track, wrapping to the last one under ALL_TRACKS.
   */
  boolean previous() {
    if (items.isEmpty()) {
      return false;
    }
    // With no current track, previous() also picks position 0 rather than the last track.
    int previous = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
    if (previous < 0) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      // Example: with three tracks, position 0 under ALL_TRACKS goes to position 2.
      previous = items.size() - 1;
    }
    currentIndex = indexAt(previous);
    return true;
  }

  /**
   * Builds a playlist from the four track arrays. Entries of type PLAYLIST are M3U files under
   * the playlist's folder; with ExpandPolicy.AUTOMATIC, build() replaces each by the tracks it
   * lists. build() can be cancelled from another thread between entries.
   */
  static class PlaylistBuilder {

    /**
     * PENDING until build() starts, RUNNING during it, then FINISHED. cancel() can set CANCELLED
     * at any point, and nothing moves it back.
     */
    private enum BuildState { PENDING, RUNNING, FINISHED, CANCELLED }

    /**
     * When set, key overrides the constructor id as the playlist id, and so also as the folder for
     * asset paths.
     */
    String key;
    ExpandPolicy expandPolicy;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String owner;
    String description;
    String author;
    String category;
    String artwork;

    private final String id;
    private final String name;
    private final List<String[]> entries = new ArrayList<>();
    /**
     * volatile, so a cancel() from another thread is seen by the loop in build().
     */
    private volatile BuildState state = BuildState.PENDING;

    /**
     * Leaves id and expandPolicy null, so build() needs key for an id and keeps PLAYLIST entries
     * unexpanded.
     */
    PlaylistBuilder(Context context) {
      remember(context);
      this.id = null;
      this.name = "";
    }

    /**
     * A builder for the expansion of the playlist with this id and name.
     */
    PlaylistBuilder(String id, String name) {
      // This constructor takes no Context, so its asset reads depend on appContext having been set
      // earlier.
      this.id = id;
      this.name = name;
      this.expandPolicy = ExpandPolicy.AUTOMATIC;
    }

    PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
      remember(context);
      Resources res = context.getResources();
      return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
          res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
    }

    PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      // files sets the entry count, and shorter arrays are padded with "". Example: 3 files and 2
      // titles give a third entry with an empty title.
      for (int i = 0; i < files.length; i++) {
        entries.add(new String[]{files[i], i < titles.length ? titles[i] : "",
            i < descriptions.length ? descriptions[i] : "", i < types.length ? types[i] : ""});
      }
      return this;
    }

    void cancel() {
      // Takes effect at the next entry of a running build, or makes a later build() add nothing.
      state = BuildState.CANCELLED;
    }

    boolean isCancelled() {
      return state == BuildState.CANCELLED;
    }

    boolean isPending() {
      return state == BuildState.PENDING;
    }

    boolean isRunning() {
      return state == BuildState.RUNNING;
    }

    Playlist build() {
      if (state == BuildState.PENDING) {
        state = BuildState.RUNNING;
      }
      // Without key or id, the playlist id becomes "" in the constructor and the folder is empty.
      String playlistId = key != null ? key : id;
      String folder = folderOf(playlistId != null ? playlistId : "");
      List<AudioItem> items = new ArrayList<>();
      for (String[] entry : entries) {
        // A cancel returns a playlist holding only the entries processed so far.
        if (state == BuildState.CANCELLED) {
          break;
        }
        AudioItem.Type type = AudioItem.Type.of(entry[3], entry[0]);
        if (type == AudioItem.Type.PLAYLIST && expandPolicy == ExpandPolicy.AUTOMATIC) {
          // One entry may add zero or many tracks, so positions no longer follow the resource
          // arrays.
          addListedTracks(items, folder, entry[0], entry[2]);
        } else {
          items.add(track(folder, new AudioItem(entry[1], entry[0], entry[2], type)));
        }
      }
      Playlist playlist = new Playlist(playlistId, name, items);
      playlist.owner = owner;
      playlist.description = description;
      playlist.author = author;
      playlist.category = category;
      playlist.artwork = artwork;
      playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
      playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
      // A CANCELLED build stays CANCELLED even though a playlist is returned.
      if (state == BuildState.RUNNING) {
        state = BuildState.FINISHED;
      }
      return playlist;
    }

    /**
     * Reads an M3U file: "#EXTINF:seconds,Artist - Title" names the next track, "#EXTALB:" its
     * album, and each other line is a track's address, relative to the folder unless it is a web
     * address or an absolute path. A file that cannot be read adds no tracks.
     */
    private static void addListedTracks(List<AudioItem> items, String folder, String file, String description) {
      // Without a stored Context the file cannot be opened, so the entry adds nothing.
      if (appContext == null) {
        return;
      }
      try (InputStream in = appContext.getAssets().open(assetPath(folder, file));
           BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
        String title = null;
        String artist = "";
        String album = "";
        String line;
        while ((line = reader.readLine()) != null) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            // Example: "#EXTINF:215,Artist - Song" gives artist "Artist" and title "Song". Without
            // " - ", the whole text after the comma is the title and the artist is empty.
            String info = line.substring(line.indexOf(',') + 1).trim();
            int dash = info.indexOf(" - ");
            artist = dash > 0 ? info.substring(0, dash) : "";
            title = dash > 0 ? info.substring(dash + 3) : info;
          } else if (line.startsWith("#EXTALB:")) {
            // 8 is the length of "#EXTALB:".
            album = line.substring(8).trim();
          } else if (line.length() > 0 && !line.startsWith("#")) {
            if (title == null) {
              // With no #EXTINF, the title is the file name without its extension:
              // "dir/track01.mp3" gives "track01". A leading dot, as in ".mp3", keeps the whole
              // name.
              String last = line.substring(line.lastIndexOf('/') + 1);
              title = last.lastIndexOf('.') > 0 ? last.substring(0, last.lastIndexOf('.')) : last;
            }
            AudioItem item = track(folder, new AudioItem(title, line, description, AudioItem.Type.of(null, line)));
            // The asset's own tag, read by track(), wins; the M3U artist and album only fill
            // blanks.
            if (item.artist.length() == 0) {
              item.artist = artist;
            }
            if (item.album.length() == 0) {
              item.album = album;
            }
            items.add(item);
            // Reset after each track, so an #EXTINF or #EXTALB line never carries over to the next
            // address.
            title = null;
            artist = "";
            album = "";
          }
        }
      } catch (IOException e) {
        Log.w(TAG, "Unable to expand " + file, e);
      }
    }

    // An asset track gets its artist, album and year from the file's own tag.
    private static AudioItem track(String folder, AudioItem item) {
      // Only items that isAsset() accepts are read. A null tag field becomes "", and a null tag
      // leaves the item unchanged.
      if (item.isAsset() && appContext != null) {
        try (InputStream in = appContext.getAssets().open(assetPath(folder, item.url))) {
          TrackInfo info = TrackInfo.read(in);
          if (info != null) {
            item.artist = info.artist != null ? info.artist : "";
            item.album = info.album != null ? info.album : "";
            item.year = info.year != null ? info.year : "";
          }
        } catch (IOException e) {
          // An asset that cannot be read keeps its blank tags; playing it reports the error.
        }
      }
      return item;
    }

    private static String assetPath(String folder, String file) {
      // Example: folder "music" and "a.mp3" give "music/a.mp3"; an empty folder leaves the name as
      // it is.
      return folder.length() > 0 ? folder + "/" + file : file;
    }
  }

  /**
   * Saves a playlist to a JSON file in the app's private storage and loads it back whole. state
   * may be set to CANCELLED from another thread; a load then stops and reports it.
   */
  static class PlaylistLoader {

    /**
     * load() goes from LOADING to LOADED, FAILED or CANCELLED, and save() goes from SAVING to
     * SAVED or FAILED. IDLE is the state before either.
     */
    enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

    volatile LoadState state = LoadState.IDLE;
    // When the file was saved, in milliseconds.
    long timestamp;
    /**
     * Null until given to the constructor or set by a successful load; a failed or cancelled load
     * keeps the previous value.
     */
    private Playlist playlist;

    PlaylistLoader() {
    }

    PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isLoading() {
      return state == LoadState.LOADING;
    }

    boolean isSaving() {
      return state == LoadState.SAVING;
    }

    boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    boolean isFailed() {
      return state == LoadState.FAILED;
    }

    /**
     * Returns whatever is held, which is null if nothing has been loaded yet.
     */
    Playlist getPlaylist(Context context) {
      remember(context);
      return playlist;
    }

    /**
     * Throws FileNotFoundException when no file of that name was saved. Contents that are not a
     * saved playlist leave the loader FAILED.
     */
    void load(Context context, String filename) throws IOException {
      remember(context);
      // The state is set before reading, so a cancel that arrives during the read is not
      // overwritten.
      state = LoadState.LOADING;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = context.openFileInput(filename)) {
        byte[] buffer = new byte[8192];
        int count;
        // The cancel check stops the reading, and the CANCELLED state then skips parsing.
        while ((count = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
          bytes.write(buffer, 0, count);
        }
      } catch (IOException e) {
        // This includes the missing-file case, so FAILED is set before the exception reaches the
        // caller.
        state = LoadState.FAILED;
        throw e;
      }
      // A cancel during the read returns with the state still CANCELLED and playlist unchanged.
      if (state == LoadState.CANCELLED) {
        return;
      }
      try {
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
          JSONObject o = array.getJSONObject(i);
          AudioItem item = new AudioItem(o.getString("title"), o.getString("url"),
              o.getString("description"), AudioItem.Type.valueOf(o.getString("type")));
          // Missing tag fields read as an empty string.
          item.artist = o.optString("artist");
          item.album = o.optString("album");
          item.year = o.optString("year");
          items.add(item);
        }
        Playlist loaded = new Playlist(json.getString("id"), json.getString("name"), items);
        // With null as the default, a field that save() left out because it was null loads back as
        // null.
        loaded.owner = json.optString("owner", null);
        loaded.description = json.optString("description", null);
        loaded.author = json.optString("author", null);
        loaded.category = json.optString("category", null);
        loaded.artwork = json.optString("artwork", null);
        loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray order = json.getJSONArray("order");
        // Only min(saved length, track count) entries are copied; the rest keep the identity order
        // from the constructor.
        for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
          loaded.order[i] = order.getInt(i);
        }
        // An index outside the loaded tracks becomes -1 through setCurrentIndex.
        loaded.setCurrentIndex(json.getInt("currentIndex"));
        timestamp = json.getLong("timestamp");
        playlist = loaded;
        // playlist and timestamp are replaced only after every field has parsed, so a bad file
        // leaves the previous ones.
        state = LoadState.LOADED;
      } catch (JSONException | IllegalArgumentException e) {
        Log.w(TAG, "Not a saved playlist: " + filename, e);
        state = LoadState.FAILED;
      }
    }

    void save(Context context, String filename) throws IOException {
      remember(context);
      // playlist must be set, by the constructor or by a load, before save().
      state = LoadState.SAVING;
      try {
        JSONObject json = new JSONObject();
        json.put("id", playlist.id);
        json.put("name", playlist.name);
        // putOpt skips null values, so absent optional fields are left out of the file.
        json.putOpt("owner", playlist.owner);
        json.putOpt("description", playlist.description);
        json.putOpt("author", playlist.author);
        json.putOpt("category", playlist.category);
        json.putOpt("artwork", playlist.artwork);
        json.put("shuffleMode", playlist.shuffleMode.name());
        json.put("repeatMode", playlist.repeatMode.name());
        json.put("currentIndex", playlist.currentIndex);
        JSONArray order = new JSONArray();
        for (int index : playlist.order) {
          order.put(index);
        }
        json.put("order", order);
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
          items.put(new JSONObject().put("title", item.title).put("url", item.url)
              .put("description", item.description).put("type", item.type.name())
              .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        json.put("items", items);
        // The save time in milliseconds is kept in the loader and written to the file, where
        // load() reads it back.
        timestamp = System.currentTimeMillis();
        json.put("timestamp", timestamp);
        // MODE_PRIVATE replaces any earlier file of that name in the app's own storage.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
          out.write(json.toString().getBytes("UTF-8"));
        }
        state = LoadState.SAVED;
      } catch (JSONException e) {
        // JSON errors are wrapped so that callers handle one exception type; both catch paths
        // leave FAILED.
        state = LoadState.FAILED;
        throw new IOException(e);
      } catch (IOException e) {
        state = LoadState.FAILED;
        throw e;
      }
    }
  }
}
