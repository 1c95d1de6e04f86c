/*
 * Loads, expands and saves the playlist through queued work intents on one worker thread, and
 * keeps a single static current playlist. Every step records a PlaylistStatus through setStatus,
 * both in a field and in SharedPreferences. The outcome is then reported through
 * LocalBroadcastManager as LOADED, NOT_LOADED, EXPANDED, SAVED or an ERROR carrying the status
 * name. An expand needs a playlist already in currentPlaylist, and its optional save runs only
 * after the expanded playlist is published. A cancel arrives through onStartCommand on the main
 * thread and marks the flag, the loader and the expander. onHandleIntent checks these after each
 * long step.
 */
package com.qualavio.forlifeg.berenk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Work intents run one at a time on the worker thread, but cancel requests are acted on in
 * onStartCommand on the main thread. The fields below are volatile because both threads use them.
 */
public class Audio486569_PlaylistManager extends IntentService {
    
    /**
     * Receivers match broadcasts by this prefix through getActionPrefix. Extras use the shorter
     * prefix, so the two must not be swapped.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.";
    // extras use a prefix without the "Audio486569" part
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.qualavio.forlifeg.berenk.PlaylistManager.";
    
    /**
     * Work intents are matched on these exact action strings. Any other action reaching
     * onHandleIntent is ignored.
     */
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    /**
     * LOADED is sent only after currentPlaylist has been replaced, so a receiver can call
     * getCurrentPlaylist right away.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * ERROR is shared by every failed or cancelled step. Receivers tell the steps apart by the
     * EXTRA_STATUS name it carries.
     */
    private static final String BROADCAST_ACTION_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * These extras are used both on work intents and on the broadcasts sent back.
     */
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Read only for an expand intent whose filename is not empty. The file is then saved after a
     * successful expand.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * The value is in milliseconds. A value of 0 or less turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * Used only when a load intent has no EXTRA_MAX_AGE. buildLoadIntent always supplies 0, so
     * this default applies only to intents built elsewhere.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    
    private static final String STATUS = "STATUS";
    /**
     * The status is stored here as well as in the field, so the static isXxx helpers can read it
     * without a running service instance.
     */
    private static final String STATUS_SHARED_PREFS = "com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager";
    
    /**
     * This in-memory copy is what broadcasts report. readStatus reads the stored copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so onDestroy and a cancel on the main thread can mark the current loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Kept in a field for the same reason: a cancel can reach the builder while expand runs on the
     * worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent is delivered, so every handler can broadcast.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * This is static, so it outlives the service between requests. It is replaced only after a
     * successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load is marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            // The expander is cancelled whatever the status is, unlike the loader above.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel(); 
            }
        }
        super.onDestroy();
    }
    
    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio486569_PlaylistManager() {
      super("Audio486569_PlaylistManager");
    }

    /**
     * @return an Intent for use with loading the playlist identified by the given
     * filename.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // The explicit component makes the intent reach this service, whatever its action.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio486569_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
        // is accepted.
        i.putExtra(EXTRA_MAX_AGE, 0L);
        return i;
    }
    
    /**
     * @return the current Playlist, or null if it has not been loaded
     */
    static Playlist getCurrentPlaylist() {
        // This is null until the first successful load, expand or setCurrentPlaylist. A stale,
        // failed or cancelled load leaves the previous playlist in place.
        return currentPlaylist;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the stored status, so it can be asked from any context while no instance is
        // running. The value stays until the next setStatus, so it shows the last step recorded.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @return the status stored in the status SharedPreferences, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // MODE_PRIVATE keeps the status file readable only by this app.
        SharedPreferences sp = context.getSharedPreferences(STATUS_SHARED_PREFS, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                String statusName = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is not a constant.
                // Renaming or removing a PlaylistStatus constant breaks reading a status stored
                // under the old name.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
    
    /**
     * This method is invoked on the worker thread with a request to process. Only
     * one Intent is processed at a time, but the processing happens on a 
     * background thread.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent is ignored, and the status is left as it was.
        if (workIntent == null) {
            return;
        }
        String action = workIntent.getAction();
        Playlist playlist = null;
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before any checks, so isLoadingOrExpanding reports true from this
            // point on.
            setStatus(PlaylistStatus.LOADING);
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
            // An empty or missing filename fails at once with ERROR_LOADING, and no loader is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. It returns a
                // playlist only for FRESH.
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns, because the loader may stop
                // partway and still return normally.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                                (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            if (playlist != null) {
                // successfully loaded a playlist
                if (playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(intent);
                }
            } else {
                // Reached with STALE, NOT_FOUND or ERROR_LOADING. Sending the status lets
                // receivers tell a stale file from a missing or broken one.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so the id and metadata below all come from the same playlist, even if
            // currentPlaylist is replaced meanwhile.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so the cancellation and error broadcasts can name the source playlist.
            String playlistId = sourcePlaylist.id;
            // A missing extra gives 0. getStringArray throws Resources.NotFoundException for an id
            // that does not exist, so all four ids must be supplied.
            int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            boolean save = false;
            // An empty filename turns saving off. A null filename still reads the flag, and
            // savePlaylist then rejects it with ERROR_SAVING.
            if (!"".equals(filename)) {
                save = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // Checked before the resources are read, so a cancelled instance does no expanding
            // work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The constructor takes only the id and title, so the other metadata is copied
                    // across by hand before expanding.
                    playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                    if (playlistExpander != null) {
                        String[] filenames = res.getStringArray(filesResId); 
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.category = sourcePlaylist.category;
                        playlistExpander.author = sourcePlaylist.author;
                        playlistExpander.artwork = sourcePlaylist.artwork;
                        // playlistExpander stays in the field while this runs, so a cancel from
                        // onStartCommand can reach it.
                        playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The expander can be cancelled from the main thread while expand runs. This check
            // sends CANCELLED_EXPANDING instead of using a partial result.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before the EXPANDED broadcast goes out.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(intent);
                }
                // Saving happens after the EXPANDED broadcast, so receivers see the expanded
                // playlist before the file is written.
                if (save) {
                    // savePlaylist moves the status to SAVING and then to SAVED or ERROR_SAVING.
                    // After an expand with save, the stored status is therefore a save status, not
                    // EXPANDED.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before the checks, so isSavingOrExpanding reports true even for a save
            // that fails at once.
            setStatus(PlaylistStatus.SAVING);
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // If no playlist has been loaded yet, currentPlaylist is null, and savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
    }
    
    /**
     * Sets a status in every outcome except cancellation. A cancelled load leaves LOADING for
     * onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // playlistStore is shared by loading and saving. onDestroy and cancel act on whichever of
        // the two ran last.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age does not include the load itself.
                long timestamp = System.currentTimeMillis();
                // load can return normally with the loader failed or cancelled, so both are
                // checked before the timestamp is used.
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // playlistStore.timestamp is the time recorded with the loaded playlist. Both
                // times are in milliseconds.
                long age = timestamp - playlistStore.timestamp;
                // With a one-day max age, a file saved 25 hours ago gives an age of 90000000,
                // which is greater than 86400000, so it is STALE. A negative age means the file time
                // is later than now, and that is also treated as stale. A stale playlist is never
                // created or passed to AudioService.
                if (maxAge > 0 && (age < 0 ||  age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The Playlist object is built only for a fresh load.
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Installs a playlist without loading one. Later EXPAND and SAVE requests start from it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all fall through to
        // ERROR_SAVING and an error broadcast. Only success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // For an expand with save, this moves the status from EXPANDED to SAVING, so
            // isSavingOrExpanding stays true while the file is written.
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist to be written. It replaces any loader left from an
            // earlier load, so onDestroy and a cancel now act on this save.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(Audio486569_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is written first, so a broadcast built right after this call carries the new name.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(STATUS_SHARED_PREFS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                // commit writes synchronously, so the stored status is updated before the
                // broadcast that usually follows and can be seen by readStatus.
                editor.commit();
            }
        }
    }
    
    /**
     * The broadcast always carries the current status name. The filename and playlist id are added
     * only when the caller knows them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    // cancel requests are handled here, before they are queued for the worker thread
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            // This flag is never reset in this class. Any later load or expand handled by this
            // instance sees it set.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf with no start id stops the service, and onDestroy then marks the loader and
            // expander.
            stopSelf();
        }
        // The cancel intent is still queued here. It reaches onHandleIntent but matches no branch
        // there, so it does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
