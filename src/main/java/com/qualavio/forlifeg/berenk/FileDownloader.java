/*
 * A started Service that downloads urls to files on a single worker thread and reports each step
 * as a local broadcast. onStartCommand records a cancel in cancelTimes at once, where the worker
 * sees it between two reads of the stream. It queues every request on the worker, so requests run
 * in arrival order. download() checks for a cancel, opens the connection, rejects non-200 answers
 * and unwanted MIME types, copies the body while sending throttled progress, and ends with
 * DOWNLOADED, CANCELLED or ERROR. A failed or cancelled download removes the file at the target
 * path.
 */
package com.qualavio.forlifeg.berenk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one url to one path per start request, one at a time in request order. Each download
 * reports DOWNLOADING, then PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Latest cancel time per url. Requests made at or before it are cancelled, later ones are not.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any onStartCommand, so the worker never finds it null.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final boolean cancel = "com.qualavio.forlifeg.berenk.FileDownloader.action.CANCEL".equals(intent.getAction());

        // A cancel without TIMESTAMP uses the current time, so it covers every request already
        // made for that url.
        if (cancel) {
            // Recorded at once, so the running download sees it between two reads.
            this.cancelTimes.put(
                    intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI"),
                    intent.getLongExtra("com.qualavio.forlifeg.berenk.extra.TIMESTAMP", System.currentTimeMillis())
            );
        }

        // Cancel requests are queued too, so that stopSelf(startId) runs only after every earlier
        // request has finished.
        this.worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!cancel) {
                    FileDownloader.this.download(intent);
                }

                // stopSelf with this request's id stops the service only if no later start request
                // has arrived, so a newer queued request keeps the service alive.
                FileDownloader.this.stopSelf(startId);
            }
        });

        // After the process is killed the system does not recreate the service just to resume
        // work, and the in-memory queue and cancel times do not survive.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown() lets tasks already queued run but accepts no new ones, and it does not
        // interrupt the running download.
        this.worker.shutdown();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Example: a cancel stamped 1000 cancels requests stamped 1000 or earlier but not one stamped
     * 1001. A url never cancelled has no entry and is never cancelled.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = this.cancelTimes.get(uri);

        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    // Every reply names the url, the path and the cache file the request came from.
    private Intent reply(String action, Intent request) {
        return new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI", request.getStringExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI"))
                .putExtra("com.qualavio.forlifeg.berenk.extra.TO_PATH", request.getStringExtra("com.qualavio.forlifeg.berenk.extra.TO_PATH"))
                .putExtra("com.qualavio.forlifeg.berenk.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.qualavio.forlifeg.berenk.extra.AUDIO_CACHE_FILENAME"));
    }

    private void download(Intent request) {
        String uri = request.getStringExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI");
        String path = request.getStringExtra("com.qualavio.forlifeg.berenk.extra.TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its url covers it.
        long timestamp = request.getLongExtra("com.qualavio.forlifeg.berenk.extra.TIMESTAMP", 0);

        // A request cancelled before its turn ends here with CANCELLED alone, and no connection is
        // opened.
        if (this.isCancelled(uri, timestamp)) {
            this.broadcastManager.sendBroadcast(this.reply("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.CANCELLED", request));
            return;
        }

        this.broadcastManager.sendBroadcast(this.reply("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.DOWNLOADING", request));

        HttpURLConnection connection = null;
        // Set only inside the read loop, so that once the streams are closed a cancel can be told
        // apart from a finished copy.
        boolean cancelled = false;

        try {
            connection = (HttpURLConnection) (new URL(uri)).openConnection();
            // With a single worker, a stalled server would hold up every later request.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", request.getStringExtra("com.qualavio.forlifeg.berenk.extra.ACCEPT_HEADER"));

            int code = connection.getResponseCode();

            // Any status other than 200 becomes an IOException whose message is the code and
            // reason, for example "404 Not Found", and so it ends as an ERROR broadcast.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " " + connection.getResponseMessage());
            }

            // The MIME type without parameters such as "; charset=..."
            String contentType = connection.getContentType();
            // Example: "Text/HTML; charset=UTF-8" gives "text/html", so entries in the
            // unacceptable list must be lower case to match.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.qualavio.forlifeg.berenk.extra.UNACCEPTABLE_MIME_TYPES");

            // A server answering with a web page instead of the audio, for example an error page
            if ((unacceptable != null) && (unacceptable.contains(mimeType))) {
                throw new IOException(mimeType);
            }

            // 0 when the server does not tell the length
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long lastProgressTime = 0;

            // Both streams are closed before the result is broadcast, so a DOWNLOADED receiver
            // finds the whole file. The FileOutputStream replaces any older file at the path.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[16384];

                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    // The check comes before the write, so the chunk read after a cancel is
                    // dropped.
                    if (this.isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // The first read, then at most two progress reports a second, to spare the
                    // main thread.
                    long now = SystemClock.uptimeMillis();

                    // Example: after a report at time t, reads at t+200 and t+450 send nothing and
                    // a read at t+600 reports. PROGRESS carries the bytes so far and the total, or
                    // 0 when the total is unknown.
                    if ((progressBytes == count) || (now - lastProgressTime >= 500)) {
                        lastProgressTime = now;
                        this.broadcastManager.sendBroadcast(
                                this.reply("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.PROGRESS", request)
                                        .putExtra("com.qualavio.forlifeg.berenk.extra.PROGRESS_BYTES", progressBytes)
                                        .putExtra("com.qualavio.forlifeg.berenk.extra.TOTAL_BYTES", totalBytes)
                        );
                    }
                }
            }

            // A cancelled copy is partial, so its file is deleted before CANCELLED is sent.
            if (cancelled) {
                (new File(path)).delete();
                this.broadcastManager.sendBroadcast(this.reply("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.CANCELLED", request));
            } else {
                // AUTOPLAY, false when absent, and AUTOPLAY_INTENT are passed through unchanged,
                // so the receiver decides whether playback starts.
                Parcelable autoPlayIntent = request.getParcelableExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY_INTENT");

                this.broadcastManager.sendBroadcast(
                        this.reply("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.DOWNLOADED", request)
                                .putExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY", request.getBooleanExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY", false))
                                .putExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY_INTENT", autoPlayIntent)
                );
            }
        } catch (IOException e) {
            // A partial file must not pass for a cached one.
            (new File(path)).delete();

            // The message is the status line, the rejected MIME type or the exception's own text.
            this.broadcastManager.sendBroadcast(
                    this.reply("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.ERROR", request)
                            .putExtra("com.qualavio.forlifeg.berenk.extra.ERROR_MESSAGE", e.getMessage())
            );
        } finally {
            // disconnect runs on every path, cancels and errors included. connection stays null
            // only when the url could not be opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
