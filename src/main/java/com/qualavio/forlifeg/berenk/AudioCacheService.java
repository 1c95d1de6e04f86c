/*
 * Keeps the download and cache state of audio URIs for one selected cache file at a time, and
 * coordinates background services that download files and save, load or update cache maps. Work
 * goes to those services through start intents. Their results come back as local broadcasts, which
 * the inner receivers fold into the current AudioCacheMap and re-broadcast as AudioCache events. A
 * static table of maps, keyed by file name, is how a map reaches the saver and loader, which
 * receive only the file name. Two timestamps, a pending-URI set and a download counter decide when
 * the cache is saved and when the service leaves the foreground.
 */
package com.qualavio.forlifeg.berenk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, through the binder returned by onBind, and as a started service
 * driven by the actions handled in onStartCommand. Both routes operate on the same cacheMap and
 * currentFile. onCreate registers the four receivers and onDestroy unregisters them, so results
 * from the helper services are handled only between those two calls.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Cache maps handed over to the saver, loader and updater services, keyed by file name
    private static Map<String, AudioCacheMap> caches;
    /**
     * Assigned in onCreate. Every broadcast helper below dereferences it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The empty string means no file has been selected yet, and select relies on that to tell a
     * first selection from a switch. Download intents carry this value so that their replies can
     * be matched back to the file that was current when the download started.
     */
    private String currentFile = "";
    /**
     * Name of the save now in flight. startSaving refuses a second request for the same name, and
     * saver replies are acted on only when their file name matches it. Each reply resets it to "".
     */
    private String savingFile;
    /**
     * Name of the load now in flight. startLoader skips a repeated request for it, and loader
     * CANCELLED, FILE_NOT_FOUND and non-merge ERROR replies are honoured only when they match it.
     */
    private String loadingFile;
    /**
     * A file waiting to be loaded. Every saver reply that matches savingFile starts a load for it
     * and then clears it, and startLoader clears it when it loads that same file directly.
     */
    private String nextFile = "";
    /**
     * One unit per download call that gets past the isPending short-cut. onDownloadFinished takes
     * units back and keeps the value from going below zero.
     */
    private int activeDownloads;
    /**
     * Both fields hold System.currentTimeMillis values. hasUnsavedChanges is true while the last
     * change is newer than the last confirmed save.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Created lazily and kept, so that the foreground notification and the later progress updates
     * are built from the same builder and posted under the same id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose downloads this service is waiting on. It is set to null whenever it becomes
     * empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Attached to each map that becomes current. It turns the map's delete result into a DELETED
     * broadcast or into an ERROR broadcast that carries a localized message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in declaration order, so statusListener is still null when this map
     * is built. onCreate attaches it afterwards. The map is replaced by switchCurrentFile and
     * mergeAndDelete, and it is null after onDestroy, which is why the public accessors test it
     * for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Each status change in the current map ends up here. This is the only place, apart from the
     * loader replies, that advances lastChangeTime, so a status change is what makes a later
     * saveIfChanged actually save.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            // Sends the state as its enum name together with the URI, so receivers can rebuild the
            // state with CacheItem.CacheState.valueOf.
            AudioCacheService.this.broadcastManager.sendBroadcast(
                    new Intent()
                            .setAction("com.qualavio.forlifeg.berenk.AudioCache.broadcast.STATUS_CHANGE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.qualavio.forlifeg.berenk.extra.STATUS", status.name())
                            .putExtra("com.qualavio.forlifeg.berenk.extra.FILE", uri)
            );

            // The in-process listener is told only after the broadcast has been sent, and only
            // when one is set.
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, status);
            }
        }
    };
    private StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The table is created on the first registration. ConcurrentHashMap rejects null values, so a
     * null map is turned into a removal of that name. A null or empty name changes nothing.
     * Registering a name again replaces the earlier map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<>();
            }

            if (AudioCacheService.caches != null) {
                if (map != null) {
                    AudioCacheService.caches.put(filename, map);
                } else {
                    AudioCacheService.caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry. switchCurrentFile treats null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;

        if ((filename != null) && (filename.length() > 0)) {
            if (AudioCacheService.caches != null) {
                map = AudioCacheService.caches.get(filename);
            }
        }

        return map;
    }


    /**
     * Runs when the last active download ends and from onDestroy, so the map is written out only
     * when a status change or a load has happened since the last confirmed save.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaving(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Writes a true flag under the key prefix plus the file name, in the private preferences file
     * "AudioCacheService". For example, "a.json" is stored as "notfound_a.json". mergeCache reads
     * the same key, so a marked file is never requested for merging again. apply() writes to disk
     * asynchronously, but the in-memory value is visible at once.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            String NOT_FOUND_KEY_PREFIX = "notfound_";
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_KEY_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver receives only the file name in its intent, so the map is registered under that
     * name first and the saver can find it through getCacheMap.
     * ContextCompat.startForegroundService starts the saver as a foreground service on Android O
     * and newer, and as a plain service before that.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null)) {
            // A second request for a file whose save is still running is dropped until a saver
            // reply clears savingFile.
            if (!filename.equals(this.savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                AudioCacheService.registerCacheMap(filename, map);

                intent.putExtra("com.qualavio.forlifeg.berenk.extra.FILENAME", filename);

                this.savingFile = filename;

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes newCurrentFile the current file. With no registered map, a fresh empty map is
     * installed and a load starts. The loader's LOADED reply for the current file then calls this
     * again with loadWasDone true. With a registered map, that map is adopted. If a load has
     * finished, the entries gathered in the old map are merged into it when it is a different
     * object.
     */
    private void switchCurrentFile(String newCurrentFile, boolean loadWasDone) {
        AudioCacheMap map = AudioCacheService.getCacheMap(newCurrentFile);

        if (map == null) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.statusListener;
            // The name is registered before the load begins, so a repeated switch to the same name
            // finds this map in the table instead of starting a second load.
            AudioCacheService.registerCacheMap(newCurrentFile, this.cacheMap);
            this.startLoader(newCurrentFile);
        } else {
            // A map taken from the table may have been built outside this service, so both
            // listeners are attached again before it becomes current.
            map.deleteListener = this.mapListener;
            map.statusListener = this.statusListener;

            // On a plain switch from select, the outgoing map has already been registered and
            // saved under its own name, so it is dropped here without a merge.
            if (loadWasDone) {
                if ((this.cacheMap != null) && (map != this.cacheMap)) {
                    map.merge(this.cacheMap);
                }
            }

            this.cacheMap = map;
        }

        // Set only after the map is in place, so download replies compared against currentFile
        // always see the matching map.
        this.currentFile = newCurrentFile;
    }

    // True when the cache changed after the last completed save
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Only for a file other than the current one. Its loaded map adopts the current entries and
     * then serves as the current file's map. Afterwards the other file's private stream file is
     * deleted, it is marked not found so mergeCache never requests it again, and its table entry
     * is dropped. Returns true only when a map for filename was registered. The deletion result is
     * not used.
     */
    private boolean mergeAndDelete(String filename) {
        // Example: with current file "b" holding entry X, and a LOADED reply in merge mode for "a"
        // holding entry Y, the map of "a" takes in X and becomes current under "b". The stream
        // file "a" is then removed and marked not found, and its table entry is dropped.
        boolean merged = false;

        if ((filename != null) && (filename.length() > 0) && (!filename.equals(this.currentFile))) {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map != null) {
                if (map != null) {
                    map.deleteListener = this.mapListener;
                    map.statusListener = this.statusListener;

                    if ((map != this.cacheMap) && (this.cacheMap != null)) {
                        map.merge(this.cacheMap);
                    }

                    this.cacheMap = map;
                    // The table entry for the current file must point at the new object, because
                    // startSaving and later switches look the map up by name.
                    AudioCacheService.registerCacheMap(this.currentFile, this.cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory,
                // which is where the merged-in file is expected to be.
                File file = this.getFileStreamPath(filename);

                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                        }
                    });

                    deleter.execute(file.getAbsolutePath());
                }

                // The file is marked not found before its entry is removed, so any later
                // mergeCache call for this name is dropped before an intent is even built.
                AudioCacheService.markNotFound(this, filename);
                AudioCacheService.registerCacheMap(filename, null);

                merged = true;
            }
        }

        return merged;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel that onCreate creates on Android O
            // and newer. setOnlyAlertOnce and setOngoing keep the many progress rebuilds from
            // alerting again and keep the user from swiping the notification away.
            this.notificationBuilder = new NotificationCompat
                    .Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Removing a URI that is not in the set, or calling this when the set is null, changes
     * nothing.
     */
    private void removePendingDownload(String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);

            // Once the set is empty it is released, and addPendingDownload creates a new set on
            // the next add.
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Called once for each download that ends, whether it finished, was cancelled, failed, or was
     * never queued.
     */
    private void onDownloadFinished() {
        this.activeDownloads--;

        // Clamping means that a surplus call, for example a DOWNLOADED reply for the current file
        // that was never counted, leaves the counter at zero rather than negative.
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            // The save is requested before the foreground is left, so that the map is written once
            // the download burst is over.
            this.saveIfChanged();
            // Passing true also removes the download notification.
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last separator. A backslash is used only when the path has no '/'
     * at all. For example, "cache/x/a.mp3" gives "a.mp3", a plain "a.mp3" is returned unchanged,
     * and null gives "".
     */
    private static String getFileName(String path) {
        String filename = null;

        if (path == null) {
            filename = "";
        } else {
            int index = path.lastIndexOf('/');

            if (index < 0) {
                index = path.lastIndexOf('\\');
            }

            if (index >= 0) {
                filename = path.substring(index + 1);
            } else {
                filename = path;
            }
        }

        return filename;
    }

    private void saveCache(String filename) {
        // Always saves the current map, whatever file name it is stored under. Callers pass the
        // current file, or the name taken from a SAVE_CACHE intent.
        this.startSaving(filename, this.cacheMap);
    }

    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            // An ArraySet ignores duplicates, so a URI that is reported twice is still held only
            // once.
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(uri);
    }

    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.qualavio.forlifeg.berenk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is left empty because this generic error is not tied to any URI.
        intent.putExtra("com.qualavio.forlifeg.berenk.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads through AudioCacheLoader with a plain startService, unlike the saver. Null or empty
     * names, and the name already being loaded, are ignored.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(this.loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.qualavio.forlifeg.berenk.extra.FILENAME", filename);

                this.loadingFile = filename;

                this.startService(intent);

                // A file that has been loaded directly no longer needs to wait for the running
                // save to finish.
                if (filename.equals(this.nextFile)) {
                    this.nextFile = "";
                }
            }
        }
    }

    /**
     * The setters below all act on the current map only, and they do nothing after onDestroy has
     * set it to null.
     */
    public void setProgress(String uri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, status);
        }
    }

    final void broadcastDownloaded(String uri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.qualavio.forlifeg.berenk.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI", uri);
        intent.putExtra("com.qualavio.forlifeg.berenk.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    public void setUsed(String uri, boolean used) {
        if (this.cacheMap != null) {
            // "used" is stored as the map's downloaded flag.
            this.cacheMap.setDownloaded(uri, used);
        }
    }

    /**
     * Returns true when the URI is already pending, when its file is already present, or when a
     * download was handed to FileDownloader. It returns false for a null or empty URI, when there
     * is no map, or when NetworkPolicy forbids the download.
     */
    public boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean started = false;

        // A repeated request for a URI that is already pending starts nothing and changes no
        // counter.
        if (this.isPending(uri)) {
            started = true;
        } else {
            Notification notification = this.getNotificationBuilder()
                    .setContentText("")
                    .build();

            // The counter goes up and the service enters the foreground before any check below.
            // onDownloadFinished brings the counter back down and leaves the foreground at zero,
            // at once when nothing was queued.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            if (this.cacheMap != null) {
                if ((uri != null) && (uri.length() > 0)) {
                    // A download is needed when the caller asks to overwrite or the map does not
                    // mark the URI as downloaded. For example, overwrite false and downloaded true
                    // leave it false, so the file on disk is checked next.
                    boolean needsDownload = overwrite || (!this.cacheMap.isDownloaded(uri));

                    if (!needsDownload) {
                        String path = this.cacheMap.getPath(uri);

                        // A URI that is marked downloaded but whose file has gone is downloaded
                        // again rather than being reported as cached.
                        if (!(new File(path)).exists()) {
                            needsDownload = true;
                        } else {
                            // The status is set to READY so that listeners see a final state, even
                            // though no download runs.
                            this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                            this.broadcastManager.sendBroadcast(
                                    new Intent()
                                            .setAction("com.qualavio.forlifeg.berenk.AudioCache.broadcast.ALREADY_IN_CACHE")
                                            .addCategory(Intent.CATEGORY_DEFAULT)
                                            .putExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI", uri)
                                            .putExtra("com.qualavio.forlifeg.berenk.extra.TO_PATH", path)
                            );

                            started = true;
                        }
                    }

                    if (needsDownload) {
                        // When the policy forbids the download, nothing is queued, and the pending
                        // check at the end returns the counter unit at once.
                        if (NetworkPolicy.isAllowed()) {
                            this.cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                            (new File(this.cacheMap.getDirectory())).mkdirs();

                            // The target name is generated and stored in the map first, so getPath
                            // on the next lines returns the destination of the download.
                            String fileToStore = this.cacheMap.createFileName(uri);

                            this.cacheMap.setFileName(uri, fileToStore);

                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI", uri);
                            intent.putExtra("com.qualavio.forlifeg.berenk.extra.TO_PATH", this.cacheMap.getPath(uri));
                            intent.putExtra("com.qualavio.forlifeg.berenk.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY", autoPlay);
                            // This tag lets FileDownloaderReceiver tell whether a reply still
                            // belongs to the current file after a later switch.
                            intent.putExtra("com.qualavio.forlifeg.berenk.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                            intent.putExtra("com.qualavio.forlifeg.berenk.extra.TIMESTAMP", System.currentTimeMillis());

                            if ((autoPlayIntent != null)) {
                                intent.putExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            }

                            intent.putExtra("com.qualavio.forlifeg.berenk.extra.OVERWRITE", false);
                            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            unacceptableMimeTypes.add("text/html");
                            intent.putStringArrayListExtra("com.qualavio.forlifeg.berenk.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                            this.startService(intent);
                            // The URI is marked pending only after the downloader has been
                            // started, and the finish handlers in the receivers rely on this mark.
                            this.addPendingDownload(uri);
                            started = true;
                        }
                    }
                }
            }

            // When nothing was queued, for example because the file was already cached or was
            // refused, the unit taken above is returned at once. If no other download is active,
            // this saves and leaves the foreground.
            if (!this.isPending(uri)) {
                this.onDownloadFinished();
            }
        }

        return started;
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();

        intent.setAction("com.qualavio.forlifeg.berenk.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI", uri);
        intent.putExtra("com.qualavio.forlifeg.berenk.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null. A file previously marked not found, or the current file, is never
     * requested. The loader's replies carry MERGE_AND_DELETE, which routes them to mergeAndDelete
     * or markNotFound.
     */
    public void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename.length() > 0) {
                // Uses the same preferences file and key prefix as markNotFound. A missing key
                // reads as false.
                String NOT_FOUND_KEY_PREFIX = "notfound_";

                SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean(NOT_FOUND_KEY_PREFIX + filename, false);
                }
            }

            if (!notFound) {
                // The current file is never merged into itself.
                if (!filename.equals(this.currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.qualavio.forlifeg.berenk.extra.FILENAME", filename);
                    // This flag is echoed in the loader's replies, and the loader receiver uses it
                    // to choose merge handling over normal loading.
                    intent.putExtra("com.qualavio.forlifeg.berenk.extra.MERGE_AND_DELETE", true);

                    this.startService(intent);
                }
            }
        }
    }

    final void broadcastErrorMessage(String uri, String error) {
        Intent intent = new Intent();

        intent.setAction("com.qualavio.forlifeg.berenk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualavio.forlifeg.berenk.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.qualavio.forlifeg.berenk.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null, and empty ids are ignored. Selecting the current file does nothing.
     * With no current file yet, the entries tracked so far are merged into the selected file's
     * map. Otherwise the outgoing file is registered and saved before switching.
     */
    public void select(String filename) {
        // An empty name does nothing. If the map is null, which happens only after onDestroy, the
        // switch takes place without saving the outgoing file.
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                } else if ((this.currentFile == null)
                        || (this.currentFile.length() <= 0)
                        ) {
                    // loadWasDone is true here, so when the selected file is already registered,
                    // the entries tracked before any selection are merged into its map instead of
                    // being lost.
                    this.switchCurrentFile(filename, true);
                    return;
                } else {
                    // The outgoing map is registered under its own name so that the saver can find
                    // it and a later select back to it finds it without a reload.
                    AudioCacheService.registerCacheMap(this.currentFile, this.cacheMap);
                    this.saveCache(this.currentFile);
                }
            }

            // loadWasDone is false, so an already registered map is taken as it is. The outgoing
            // entries were saved on the line above and are not merged.
            this.switchCurrentFile(filename, false);
        }
    }

    final boolean isPending(String uri) {
        // A null URI is never pending.
        return (this.pendingDownloads != null)
                && (uri != null)
                && (this.pendingDownloads.contains(uri));
    }

    /**
     * Queues a download without overwrite, without autoplay and without a pending intent, and
     * returns the same result as download.
     */
    public boolean enqueueDownload(String uri) {
        return this.download(uri, false, false, null);
    }

    public void cancelDownload(String uri) {
        if (this.cacheMap != null) {
            if ((uri != null) && (uri.length() > 0)) {
                CacheItem.CacheState state = this.cacheMap.getStatus(uri);

                // Only downloads that are queued or running are cancelled. The outcome comes back
                // later as a FileDownloader CANCELLED broadcast, which gives the counter unit
                // back.
                if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                    // The downloader receives the cancel as its own action, together with the URI
                    // and the current file, so it can match the cancel to its download.
                    Intent intent = new Intent(
                            "com.qualavio.forlifeg.berenk.FileDownloader.action.CANCEL",
                            null,
                            this.getApplicationContext(),
                            FileDownloader.class
                    );

                    intent.putExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI", uri);
                    intent.putExtra("com.qualavio.forlifeg.berenk.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.qualavio.forlifeg.berenk.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once a downloaded entry has been found, even when its path is empty or the
     * asynchronous deletion has not ended yet. The deletion outcome is reported through DELETED or
     * ERROR broadcasts. Like download, it does nothing when NetworkPolicy forbids it.
     */
    public boolean deleteCached(final String uri) {
        boolean deleted = false;

        if (this.cacheMap != null) {
            if ((uri != null) && (uri.length() > 0)) {
                if (NetworkPolicy.isAllowed()) {
                    if (this.cacheMap.isDownloaded(uri)) {
                        final String path = this.cacheMap.getPath(uri);

                        if ((path != null) && (path.length() > 0)) {
                            // When the file exists, FileDeleter removes it off the calling thread
                            // and the callback then updates the map. When the file is already
                            // missing, the entry is reset on the spot and no broadcast is sent.
                            if ((new File(path)).exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            // The entry stays tracked but is no longer downloaded,
                                            // and its status goes back to READY.
                                            AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                                            AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                            AudioCacheService.this.broadcastDeleted(uri, path);
                                        } else {
                                            AudioCacheService.this.broadcastErrorMessage(uri,
                                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path)
                                            );
                                        }
                                    }
                                });

                                deleter.execute(path);
                            } else {
                                this.cacheMap.setDownloaded(uri, false);
                                this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                            }
                        }

                        deleted = true;
                    }
                }
            }
        }

        return deleted;
    }

    public CacheItem getCacheItem(String uri) {
        // Each accessor returns a neutral default when there is no map: CacheItem.empty(), false,
        // or an empty path.
        return (this.cacheMap != null) ? this.cacheMap.getItem(uri) : CacheItem.empty();
    }

    public boolean isTracked(String uri) {
        return (this.cacheMap != null) && (this.cacheMap.contains(uri));
    }

    public boolean isInCache(String uri) {
        return (this.cacheMap != null) ? this.cacheMap.isDownloaded(uri) : false;
    }

    public String getFilePath(String uri) {
        return (this.cacheMap != null) ? this.cacheMap.getPath(uri) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.qualavio.forlifeg.berenk.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualavio.forlifeg.berenk.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.qualavio.forlifeg.berenk.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualavio.forlifeg.berenk.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every later broadcast and receiver registration depends on this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel has low importance, stays
        // hidden on the lock screen, and has no badge, lights or vibration, so background
        // downloads stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY instance is replaced by a private map, because this service attaches
        // its own listeners to its map.
        if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }

        // The field initializer cannot attach this listener, because statusListener is initialized
        // after cacheMap.
        this.cacheMap.statusListener = this.statusListener;

        // Each receiver is registered only once, guarded by its field. onDestroy clears the
        // fields, so a new service instance registers them again.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.qualavio.forlifeg.berenk.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.qualavio.forlifeg.berenk.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.qualavio.forlifeg.berenk.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // No save can be in flight for a service that has just been created, so savingFile
                // starts empty rather than null, and startSaving can compare against it.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.qualavio.forlifeg.berenk.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.qualavio.forlifeg.berenk.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.qualavio.forlifeg.berenk.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.qualavio.forlifeg.berenk.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // loadingFile is reset to empty for the same reason.
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.qualavio.forlifeg.berenk.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.qualavio.forlifeg.berenk.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.qualavio.forlifeg.berenk.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no helper reply can change the map while it is being
        // detached.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The save is started after the saver receiver has gone, so its reply is no longer seen
        // here. startSaving has already put the map into the static table, so the saver can still
        // reach it.
        this.saveIfChanged();

        if (this.cacheMap != null) {
            // The map stays in the static table, so both listeners are removed to keep it from
            // calling back into this destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        // After this, the public accessors return their defaults and the setters do nothing.
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance, through which clients
        // call the AudioCacheApi methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is dereferenced without a check, so every start intent must carry one.
        String action = intent.getAction();

        if (action.equals("com.qualavio.forlifeg.berenk.AudioCache.action.START")) {
            // Starting the service is all that is needed
        } else if (action.equals("com.qualavio.forlifeg.berenk.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FILENAME");

            // A SAVE_CACHE intent with no name falls back to the current file. When both are
            // empty, startSaving ignores the request.
            if (((filename == null) || (filename.length() == 0))
                    && (this.currentFile != null)
                    && (this.currentFile.length() > 0)
                    ) {
                filename = this.currentFile;
            }

            // With ONLY_IF_CHANGED false or absent, the save always runs. With it true, the save
            // runs only if a change is newer than the last confirmed save.
            if (!intent.getBooleanExtra("com.qualavio.forlifeg.berenk.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.qualavio.forlifeg.berenk.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FILENAME");

            if (((filename == null) || (filename.length() == 0))
                    && (this.currentFile != null)
                    && (this.currentFile.length() > 0)
                    ) {
                filename = this.currentFile;
            }

            // A missing name falls back to the current file in the same way, and startLoader
            // ignores an empty result.
            startLoader(filename);
        } else if (action.equals("com.qualavio.forlifeg.berenk.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.qualavio.forlifeg.berenk.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download is not used on this route. Progress and outcome are
            // reported through broadcasts.
            this.download(
                    intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI"),
                    intent.getBooleanExtra("com.qualavio.forlifeg.berenk.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.qualavio.forlifeg.berenk.AudioCache.action.DELETE")) {
            this.deleteCached(intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents arrive.
        return START_NOT_STICKY;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The tag is the currentFile value at the time the download was requested. isCurrent
            // is false when it is missing or when another file has been selected since.
            String intentFilename = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (intentFilename != null)
                    && (intentFilename.equals(AudioCacheService.this.currentFile));

            if ("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    // Replies are handled when they belong to the current file, or when the
                    // current map tracks the URI anyway.
                    if (isCurrent || (AudioCacheService.this.cacheMap.contains(key))) {
                        String toPath = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.TO_PATH");

                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // The URI is marked pending so that the later DOWNLOADED, CANCELLED or
                        // ERROR reply reaches onDownloadFinished.
                        AudioCacheService.this.addPendingDownload(key);

                        AudioCacheService.this.broadcastManager.sendBroadcast(
                                new Intent()
                                        .setAction("com.qualavio.forlifeg.berenk.AudioCache.broadcast.DOWNLOADING")
                                        .addCategory(Intent.CATEGORY_DEFAULT)
                                        .putExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI", key)
                                        .putExtra("com.qualavio.forlifeg.berenk.extra.TO_PATH", toPath)
                        );
                    }
                }
            }

            if ("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || (AudioCacheService.this.cacheMap.contains(key))) {
                        String toPath = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.TO_PATH");

                        // The downloaded flag is set before the status change. The status listener
                        // therefore broadcasts and stamps the change while the entry is already
                        // marked present.
                        AudioCacheService.this.cacheMap.setDownloaded(key, true);
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // The caller's autoplay intent runs only after the file is in place. A
                        // cancelled pending intent is silently skipped.
                        if (intent.getBooleanExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Pending state is read before the removal on the next line, because
                        // afterwards isPending would always be false.
                        boolean wasPending = isCurrent || AudioCacheService.this.isPending(key);

                        // The DOWNLOADED broadcast is sent after the pending mark has been
                        // removed, so a listener that checks pending state sees the download as
                        // ended.
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, toPath);

                        if (wasPending) {
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }

                    // This runs whether or not the current map tracked the key, so a file that was
                    // switched away still learns about its finished download.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String filePath = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.TO_PATH");

                        if ((intentFilename != null) && (intentFilename.length() > 0)
                                && (key != null) && (key.length() > 0)
                                && (filePath != null) && (filePath.length() > 0)
                                ) {
                            // All of the downloader's extras are copied, including the autoplay
                            // ones, so that the updater's SAVED reply can fire autoplay and finish
                            // the pending download here.
                            ContextCompat.startForegroundService(AudioCacheService.this, new Intent(
                                    "com.qualavio.forlifeg.berenk.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                            )
                                    .putExtras(intent.getExtras())
                                    .putExtra("com.qualavio.forlifeg.berenk.extra.AUDIO_CACHE_FILENAME", intentFilename)
                                    .putExtra("com.qualavio.forlifeg.berenk.extra.KEY", key)
                                    .putExtra("com.qualavio.forlifeg.berenk.extra.PATH", filePath)
                            );
                        }
                    }
                }
            } else if ("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || (AudioCacheService.this.cacheMap.contains(uri))) {
                        // Missing byte extras read as 0.
                        long progressBytes = intent.getLongExtra("com.qualavio.forlifeg.berenk.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.qualavio.forlifeg.berenk.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.TO_PATH");
                        // The notification shows only the final name of the target path, for
                        // example "a.mp3".
                        String fileName = (toPath != null) ? AudioCacheService.getFileName(toPath) : "";

                        // The values are narrowed to int before use as the progress maximum and
                        // value. For example, 2,000,000 of 5,000,000 bytes shows a bar 40 percent
                        // full.
                        Notification notification = AudioCacheService.this
                                .getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // The same id as the foreground notification is used, so this updates that
                        // notification instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || (AudioCacheService.this.cacheMap.contains(key))) {
                        // The status is set even when the key is not pending, so listeners still
                        // learn about the cancel.
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

                        // For a download of the current file, the unit is given back even when the
                        // key is not in the pending set.
                        if (isCurrent || (AudioCacheService.this.isPending(key))) {
                            AudioCacheService.this.removePendingDownload(key);
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                }
            } else if ("com.qualavio.forlifeg.berenk.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || (AudioCacheService.this.cacheMap.contains(key))) {
                        // This status change also stamps lastChangeTime, so the failure is kept at
                        // the next save.
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.ERROR_MESSAGE");

                        // A downloader message is passed on with the URI. Without one, the generic
                        // error goes out with an empty FILE extra.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            AudioCacheService.this.broadcastManager.sendBroadcast(
                                    new Intent()
                                            .setAction("com.qualavio.forlifeg.berenk.AudioCache.broadcast.ERROR")
                                            .addCategory(Intent.CATEGORY_DEFAULT)
                                            .putExtra("com.qualavio.forlifeg.berenk.extra.ERROR_MESSAGE", errorMessage)
                                            .putExtra("com.qualavio.forlifeg.berenk.extra.FILE", key)
                            );
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        // The counter is released under the same rule as for a cancel.
                        if (isCurrent || (AudioCacheService.this.isPending(key))) {
                            AudioCacheService.this.removePendingDownload(key);
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualavio.forlifeg.berenk.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FILENAME");

                // Replies for any name other than the save in flight are ignored, which includes
                // those from saves started by an earlier service instance.
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFile))) {
                    // After this stamp, hasUnsavedChanges stays false until the next status change
                    // or load.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastManager.sendBroadcast(
                            new Intent()
                                    .setAction("com.qualavio.forlifeg.berenk.AudioCache.broadcast.SAVED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.qualavio.forlifeg.berenk.extra.FILENAME", filename)
                    );

                    // Clearing the name lets the next startSaving for the same file go ahead.
                    AudioCacheService.this.savingFile = "";

                    // A queued load waits until the running save has ended, and it starts the same
                    // way whether the save succeeded, was cancelled or failed.
                    if ((AudioCacheService.this.nextFile != null) && (AudioCacheService.this.nextFile.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.qualavio.forlifeg.berenk.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FILENAME");

                // A cancelled save sends the same CANCELLED event as a cancelled load, with the
                // file name, and leaves lastSaveTime unchanged.
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFile))) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";

                    if ((AudioCacheService.this.nextFile != null) && (AudioCacheService.this.nextFile.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.qualavio.forlifeg.berenk.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FILENAME");

                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFile))) {
                    // A failed save leaves lastSaveTime unchanged, so the changes still count as
                    // unsaved and the next saveIfChanged tries again.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";

                    if ((AudioCacheService.this.nextFile != null) && (AudioCacheService.this.nextFile.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualavio.forlifeg.berenk.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FILENAME");

                // Replies without a file name are ignored.
                if ((filename != null) && (filename.length() > 0)) {
                    boolean merged = false;

                    // Merge-mode replies are handled first, whatever loadingFile holds, because
                    // mergeCache does not set it.
                    if (intent.getBooleanExtra("com.qualavio.forlifeg.berenk.extra.MERGE_AND_DELETE", false)) {
                        // False when the name is the current file or has no registered map. In
                        // that case nothing is stamped or broadcast.
                        merged = AudioCacheService.this.mergeAndDelete(filename);
                        if (merged) {
                            // The merged entries count as a change, so the next saveIfChanged
                            // writes them to the current file.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFile)) {
                        // A normal load is applied only while its file is still current. Replies
                        // for any other file are ignored.
                        AudioCacheService.this.switchCurrentFile(filename, true);

                        // The file that was waiting to be loaded is now loaded, so it is no longer
                        // queued.
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // loadingFile is cleared only after the switch, so a startLoader call made
                        // while the reply is being handled does not start the same load again.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.qualavio.forlifeg.berenk.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FILENAME");

                // Only a cancel of the load that is running is reported.
                if ((filename != null) && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.qualavio.forlifeg.berenk.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FILENAME");

                // A missing file in merge mode is recorded permanently and no error is reported.
                // The file name is not checked here, because markNotFound itself ignores null and
                // empty names.
                if (intent.getBooleanExtra("com.qualavio.forlifeg.berenk.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.qualavio.forlifeg.berenk.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.FILENAME");

                // Failures in merge mode are not reported. For a normal load, only the file now
                // loading produces the generic error.
                if (!intent.getBooleanExtra("com.qualavio.forlifeg.berenk.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualavio.forlifeg.berenk.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    String filePath = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.PATH");

                    // The autoplay intent arrives here because the downloader's extras were copied
                    // into the updater request.
                    if (intent.getBooleanExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The DOWNLOADED broadcast is sent in both branches. Only a URI that this
                    // service still holds as pending gives back its counter unit.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, filePath);
                        AudioCacheService.this.onDownloadFinished();
                    } else {
                        // The file was saved into another cache file, so the current map is left
                        // untouched.
                        AudioCacheService.this.broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.qualavio.forlifeg.berenk.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // A cancel or failure from the updater sends no event of its own. It only ends
                    // the pending download so that the foreground state can be released.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            } else if ("com.qualavio.forlifeg.berenk.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // The failure is handled in the same way as a cancel.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }
        }
    }
}
