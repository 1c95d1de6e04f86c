/*
 * Records a finished download in a saved cache map and writes that map back to its private file,
 * replying through a local broadcast. onStartCommand enters the foreground, accepts only
 * SET_DOWNLOADED, and looks up the map registered under AUDIO_CACHE_FILENAME. A registered map is
 * changed at once on the main thread. Otherwise UpdateTask reads the file, or starts an empty map,
 * and changes that copy off the main thread. Either way the task writes the whole map, then
 * onPostExecute broadcasts SAVED or ERROR and stops the service for its own start id.
 */
package com.qualavio.forlifeg.berenk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: marks KEY downloaded at
 * PATH in the map of AUDIO_CACHE_FILENAME, saves that file and replies SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) or ERROR (KEY).
 */
public class AudioCacheUpdater extends Service {

    /**
     * Differs from AudioCacheSaver's id, so both services can hold the foreground at once, each
     * with its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5A7F;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);

        if ("com.qualavio.forlifeg.berenk.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            AudioCacheMap map = AudioCacheService.getCacheMap(intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.AUDIO_CACHE_FILENAME"));

            // A registered map may be listened to by the service, so it is changed here on the main
            // thread. Otherwise the task loads the file and changes its own copy.
            if (map != null) {
                AudioCacheUpdater.markDownloaded(map, intent);
            }

            // The task gets null when no map is registered, which tells it to load and mark its
            // own copy.
            new UpdateTask(startId, intent, map).execute();
        } else {
            // Any other action ends only this start; the foreground was already entered above, as
            // startForegroundService requires.
            this.stopSelf(startId);
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads KEY and PATH from the request and sets the entry's file name, downloaded flag and
     * status. For example, a PATH of "dir/track.mp3" stores the file name "track.mp3".
     */
    private static void markDownloaded(AudioCacheMap map, Intent request) {
        String key = request.getStringExtra("com.qualavio.forlifeg.berenk.extra.KEY");
        String path = request.getStringExtra("com.qualavio.forlifeg.berenk.extra.PATH");

        // The map keeps bare names inside its cache directory.
        map.setFileName(key, (new File(path)).getName());
        map.setDownloaded(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
    }

    /**
     * Writes the map for one request and replies with that request's extras. When map is null the
     * task owns the copy it loads.
     */
    private class UpdateTask extends AsyncTask<Void, Void, Boolean> {
        private final int startId;
        private final Intent request;
        private final AudioCacheMap map;

        UpdateTask(int startId, Intent request, AudioCacheMap map) {
            this.startId = startId;
            this.request = request;
            this.map = map;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String filename = this.request.getStringExtra("com.qualavio.forlifeg.berenk.extra.AUDIO_CACHE_FILENAME");
            // A local copy because the field is final and may need replacing by the loaded or new
            // map.
            AudioCacheMap map = this.map;

            try {
                if (map == null) {
                    // Any IOException other than a missing file, whether from opening or reading,
                    // skips the write and ends in ERROR.
                    try (InputStream in = AudioCacheUpdater.this.openFileInput(filename)) {
                        map = AudioCacheMap.read(in);
                    } catch (FileNotFoundException e) {
                        // Never saved yet: the download starts the file.
                        map = new AudioCacheMap(null);
                    }

                    // Only a loaded copy is marked here. A registered map was already marked in
                    // onStartCommand, so no entry is marked twice.
                    AudioCacheUpdater.markDownloaded(map, this.request);
                }

                // Writes the whole map, replacing the file's previous contents.
                try (OutputStream out = AudioCacheUpdater.this.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    map.write(out);
                }

                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            // KEY goes into both replies so a receiver can tell which download the answer is
            // about.
            Intent reply = new Intent()
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.qualavio.forlifeg.berenk.extra.KEY", this.request.getStringExtra("com.qualavio.forlifeg.berenk.extra.KEY"));

            if (saved) {
                // Passed on as received; getParcelableExtra gives null when the request had none.
                Parcelable autoPlayIntent = this.request.getParcelableExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY_INTENT");

                // AUTOPLAY defaults to false when the request did not set it.
                reply.setAction("com.qualavio.forlifeg.berenk.AudioCacheUpdater.broadcast.SAVED")
                        .putExtra("com.qualavio.forlifeg.berenk.extra.PATH", this.request.getStringExtra("com.qualavio.forlifeg.berenk.extra.PATH"))
                        .putExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY", this.request.getBooleanExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY", false))
                        .putExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY_INTENT", autoPlayIntent);
            } else {
                reply.setAction("com.qualavio.forlifeg.berenk.AudioCacheUpdater.broadcast.ERROR");
            }

            LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(reply);
            // Stopping by start id keeps a newer update running if one was started after this one.
            AudioCacheUpdater.this.stopSelf(this.startId);
        }
    }
}
