/*
 * Holds one cache item per url. Setters create an item on demand through getOrAdd, and changes to
 * state or the downloaded flag are reported to statusListener. merge folds in another map and
 * deletes the files of the items it replaces, reporting each deletion to deleteListener. Maps are
 * written to and read from a stream as JSON.
 */
package com.qualavio.forlifeg.berenk;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by url. Files live in one directory on external storage.
 * Methods are synchronized because the saver writes the map on a worker thread while the service
 * changes it on the main thread.
 *
 * Stream format: a UTF-8 JSON object mapping each url to
 * {"fileName": String, "state": CacheState name, "used": boolean, "progress": int}.
 */
public class AudioCacheMap {

    // Stands for "no map yet"; callers compare by identity
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Assigned by the owner after construction. Maps made by read start with both listeners null.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Computed per instance from the external storage root, so every map resolves file names in
     * the same directory.
     */
    private final String directory = new File(
            Environment.getExternalStorageDirectory(),
            "Android/data/com.qualavio.forlifeg.berenk/cache/audio"
    ).getPath();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map written by write. The result has no listeners.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole stream is buffered before parsing because JSONObject needs the complete text.
        // A count of -1 at the end of the stream ends the loop.
        byte[] buffer = new byte[8192];
        AudioCacheMap map = new AudioCacheMap(null);

        for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
            bytes.write(buffer, 0, count);
        }

        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // An entry that is not a JSON object throws JSONException, which is rethrown below
                // as IOException.
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();

                // Missing fields get defaults: fileName "", so getPath gives "", state NONE, used
                // false and progress 0. An unknown state name makes valueOf throw
                // IllegalArgumentException, which is not turned into IOException.
                item.fileName = entry.optString("fileName");
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", CacheItem.CacheState.NONE.name()));
                item.used = entry.optBoolean("used");
                item.progress = entry.optInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        return map;
    }

    public synchronized void write(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();

        try {
            // Holding the map's lock keeps the items from changing while they are serialized.
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();

                json.put(entry.getKey(), new JSONObject()
                        .put("fileName", item.fileName)
                        .put("state", item.state.name())
                        .put("used", item.used)
                        .put("progress", item.progress)
                );
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        // The stream is not closed here. The caller opened it and closes it.
        out.write(json.toString().getBytes("UTF-8"));
    }

    /**
     * Takes over the items of other. Where both hold a url, other's item wins, since it is the newer,
     * unless only this map's item has a downloaded file. A downloaded file that loses is no longer
     * referenced, so it is deleted, if still there, and deleteListener told.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem mine = this.items.get(key);

            // Worked cases: if mine is used with file a.mp3 and other's item is not used, mine is
            // kept. If both are used and other's file is b.mp3, other's item wins and a.mp3 is
            // deleted if it exists. If mine is not used, other's item wins and nothing is deleted.
            if ((mine == null) || (!mine.used) || (item.used)) {
                // The same CacheItem object is stored, so later changes to it show in both maps.
                this.items.put(key, item);

                // A file with the same name is kept, because the winning item still points at it.
                if ((mine != null) && (mine.used) && (mine.fileName.length() > 0)
                        && (!mine.fileName.equals(item.fileName))
                        && (new File(this.getPath(mine))).exists()) {
                    this.deleteFile(key, this.getPath(mine));
                }
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        // Progress changes never notify statusListener.
        this.getOrAdd(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = this.getOrAdd(key);

        // Setting the same state again is silent, and the listener fires only on a real change.
        if (item.state != status) {
            item.state = status;
            this.changed(key, item);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = this.getOrAdd(key);

        if (item.used != downloaded) {
            item.used = downloaded;
            // Not a new state, but the item changed, and the listener is how the owner learns that
            // the map needs saving.
            this.changed(key, item);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = this.items.get(key);

        return (item != null) && (item.used);
    }

    /**
     * The full path of the url's file, or "" if it has no file name yet. A key that is not a tracked
     * url is taken as a bare file name in the cache directory, because some callers pass
     * CacheItem.fileName.
     */
    public synchronized String getPath(String key) {
        CacheItem item = this.items.get(key);

        if (item == null) {
            // For example, an untracked key "x.mp3" gives the path of x.mp3 inside the cache
            // directory.
            return (new File(this.directory, key)).getPath();
        }

        return this.getPath(item);
    }

    public String getDirectory() {
        return this.directory;
    }

    /**
     * A name not used before: the url's hash and the current time, keeping the url's extension so
     * players can tell the format.
     */
    public String createFileName(String uri) {
        // For a uri ending in /tracks/song.mp3, the last segment is song.mp3 and the extension is
        // .mp3. A segment without a dot gives no extension. Integer.toHexString writes a negative
        // hash in two's complement, so the name never starts with a minus sign.
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? segment.substring(dot) : "";

        return Integer.toHexString(uri.hashCode()) + "_" + System.currentTimeMillis() + extension;
    }

    public synchronized void setFileName(String key, String fileName) {
        this.getOrAdd(key).fileName = fileName;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = this.items.get(key);

        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    // The live item, so callers see later changes; an untracked url gives an empty one.
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);

        // An untracked url gets CacheItem.empty(), and nothing is added to the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    private String getPath(CacheItem item) {
        // An item with no file name gives "", so callers check the length before treating the
        // result as a path.
        return (item.fileName.length() > 0) ? (new File(this.directory, item.fileName)).getPath() : "";
    }

    /**
     * The new item has CacheItem's defaults. Creating it does not notify any listener.
     */
    private CacheItem getOrAdd(String key) {
        CacheItem item = this.items.get(key);

        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }

        return item;
    }

    private void changed(String key, CacheItem item) {
        if (this.statusListener != null) {
            // The listener runs on the calling thread while the map's lock is held, because every
            // caller is synchronized.
            this.statusListener.onStatusChanged(key, item.state);
        }
    }

    private void deleteFile(final String key, final String path) {
        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                // deleteListener can be null, for example on a map made by read, and then the
                // result is dropped.
                if (AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDeleted(key, path, success);
                }
            }
        });

        deleter.execute(new String[]{path});
    }

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }
}
