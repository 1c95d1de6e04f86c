/*
 * Every start request gets its own LoadTask. The file is read and parsed on a background thread,
 * and the registration and reply broadcast happen on the main thread. Each task stops the service
 * with its own start id, so the service lives until the newest request has finished.
 */
package com.qualavio.forlifeg.berenk;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file FILENAME into a map, registers it with AudioCacheService under that name
 * and replies LOADED, or replies FILE_NOT_FOUND or ERROR. Replies carry FILENAME and echo
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is used without a null check. START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after it is killed.
        new LoadTask(
                startId,
                intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FILENAME"),
                intent.getBooleanExtra("com.qualavio.forlifeg.berenk.extra.MERGE_AND_DELETE", false)
        ).execute();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound.
        return null;
    }

    private class LoadTask extends AsyncTask<Void, Void, String> {
        private final int startId;
        private final String filename;
        private final boolean mergeAndDelete;
        /**
         * Set only when the read succeeds. It stays null for a missing or unreadable file, and
         * then nothing is registered.
         */
        private AudioCacheMap map;

        LoadTask(int startId, String filename, boolean mergeAndDelete) {
            this.startId = startId;
            this.filename = filename;
            this.mergeAndDelete = mergeAndDelete;
        }

        @Override
        protected String doInBackground(Void... params) {
            // openFileInput opens the app's private files directory. A missing file throws
            // FileNotFoundException, which is told apart from other read errors. A parse failure
            // that AudioCacheMap.read wraps as IOException gives ERROR.
            try (InputStream in = AudioCacheLoader.this.openFileInput(this.filename)) {
                this.map = AudioCacheMap.read(in);
                return "com.qualavio.forlifeg.berenk.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                return "com.qualavio.forlifeg.berenk.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                return "com.qualavio.forlifeg.berenk.AudioCacheLoader.broadcast.ERROR";
            }
        }

        @Override
        protected void onPostExecute(String action) {
            // The service fetches the map by name when LOADED arrives. Registered here, on the main
            // thread, like every other registration.
            if (this.map != null) {
                AudioCacheService.registerCacheMap(this.filename, this.map);
            }

            LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(
                    new Intent(action)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.qualavio.forlifeg.berenk.extra.FILENAME", this.filename)
                            .putExtra("com.qualavio.forlifeg.berenk.extra.MERGE_AND_DELETE", this.mergeAndDelete)
            );

            // stopSelf(startId) stops the service only if no newer start request has arrived
            // since.
            AudioCacheLoader.this.stopSelf(this.startId);
        }
    }
}
