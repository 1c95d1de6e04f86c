/*
 * Saves a cache map held in memory under a file name, writing it off the main thread and replying
 * through a local broadcast. onStartCommand enters the foreground first. It then looks the map up
 * with AudioCacheService.getCacheMap and hands the file name, map and start id to a SaveTask. The
 * task writes in doInBackground, and onPostExecute broadcasts the outcome and stops the service
 * for that start id. enterForeground is shared with AudioCacheUpdater, which passes its own
 * notification id.
 */
package com.qualavio.forlifeg.berenk;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the private file of that name and replies SAVED,
 * CANCELLED (no map registered) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends Service {

    /**
     * Given to startForeground. AudioCacheUpdater uses a different id, so each service keeps a
     * notification of its own.
     */
    private static final int NOTIFICATION_ID = 0x5A7E;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);

        String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FILENAME");

        // AsyncTask runs the saves one after another, so the last start id is stopped last.
        new SaveTask(startId, filename, AudioCacheService.getCacheMap(filename)).execute();

        // Not sticky: after its process is killed the system does not restart the service with a
        // null intent, so the intent read above is always a real start intent.
        return START_NOT_STICKY;
    }

    /**
     * The saver and the updater are started with startForegroundService, so the foreground state
     * must come before anything else.
     */
    static void enterForeground(Service service, int notificationId) {
        // A minimal notification, with only an icon and a category, on the "audio_cache" channel.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        service.startForeground(notificationId, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Carries its start id because stopSelf(startId) stops the service only when that id is the
     * newest one. A task that finishes early therefore cannot end a save that started later.
     */
    private class SaveTask extends AsyncTask<Void, Void, String> {
        private final int startId;
        private final String filename;
        private final AudioCacheMap map;

        SaveTask(int startId, String filename, AudioCacheMap map) {
            this.startId = startId;
            this.filename = filename;
            this.map = map;
        }

        @Override
        protected String doInBackground(Void... params) {
            // With no map registered, nothing is written and any existing file keeps its contents.
            if (this.map == null) {
                return "com.qualavio.forlifeg.berenk.AudioCacheSaver.broadcast.CANCELLED";
            }

            // MODE_PRIVATE replaces the file's contents. The try-with-resources closes the stream
            // on every path, and an IOException from close also turns the reply into ERROR.
            try (OutputStream out = AudioCacheSaver.this.openFileOutput(this.filename, Context.MODE_PRIVATE)) {
                this.map.write(out);
                return "com.qualavio.forlifeg.berenk.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                return "com.qualavio.forlifeg.berenk.AudioCacheSaver.broadcast.ERROR";
            }
        }

        @Override
        protected void onPostExecute(String action) {
            // Runs on the main thread. Receivers' filters must list CATEGORY_DEFAULT, because
            // every category of an intent has to appear in the filter for it to match.
            LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(
                    new Intent(action)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.qualavio.forlifeg.berenk.extra.FILENAME", this.filename)
            );

            // Stops only after the broadcast is sent, so the reply goes out before the service can
            // be destroyed.
            AudioCacheSaver.this.stopSelf(this.startId);
        }
    }
}
