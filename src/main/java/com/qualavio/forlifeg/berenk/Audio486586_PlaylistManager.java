/*
 * Runs playlist load, expand and save requests as an IntentService: onHandleIntent takes one
 * queued intent at a time on a worker thread, calls loadPlaylist, the PlaylistBuilder expansion or
 * savePlaylist, and reports each outcome as a local broadcast. Every step records a PlaylistStatus
 * through setStatus, which also persists it to shared preferences so the static getStatus helpers
 * can read it without a service instance. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come before
 * them. CANCEL is handled in onStartCommand on the main thread by flagging the running tasks.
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

public class Audio486586_PlaylistManager extends IntentService
{
  /**
   * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
   * hence volatile; savePlaylist also stores its saving loader here, so it holds whichever loader
   * ran last.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistBuilder expandTask;
  /**
   * Set by a CANCEL intent; nothing in this class clears it, and the service calls stopSelf right
   * after setting it.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
   * its name, so it must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so the static getter and setter reach it and it outlives a single service instance
   * within the process.
   */
  private static Playlist currentPlaylist;
  /**
   * Assigned in onCreate, which runs before any intent is handled.
   */
  private LocalBroadcastManager broadcastManager;

  public Audio486586_PlaylistManager()
  {
    super("Audio486586_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
   * onHandleIntent uses one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.action.LOAD", null, context, Audio486586_PlaylistManager.class);
    intent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled or
   * failed. A failed load is an ERROR_LOADING; a cancelled one is left for the caller to report.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.loadTask = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loadTask != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Captured before load so the time spent reading the file does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.loadTask.load(this, filename);
        if ((!this.loadTask.isCancelled()) && (!this.loadTask.isFailed()))
        {
          // With maxAge one day (86,400,000 ms) and a file timestamp 90,000,000 ms before now, age
          // exceeds maxAge and the result is STALE; a timestamp 1,000 ms after now gives age
          // -1,000, also STALE.
          long age = now - this.loadTask.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loadTask.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist here, before onHandleIntent stores it as
          // currentPlaylist and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.loadTask.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      // If the stored text is not the name of a PlaylistStatus constant, valueOf throws
      // IllegalArgumentException.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * The action strings used by this service begin with this prefix; the extra keys use a different
   * one.
   */
  public static String getActionPrefix()
  {
    return "com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.";
  }

  /**
   * Lets other code install a playlist for EXPAND and SAVE to work on without a LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename or an IOException ends in ERROR_SAVING plus an ERROR
   * broadcast carrying the filename; success ends in SAVED and a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loadTask = new Playlist.PlaylistLoader(playlist);
      if (this.loadTask == null)
        return;
      try
      {
        this.loadTask.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  // Keeps the status in memory and in the shared preferences so other components can query it
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a getStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name, so callers set the failure status first; filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted status, so they work from any component even while no service
   * instance exists.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    boolean expanding = false;
    if (getStatus(context) == PlaylistStatus.EXPANDING)
      expanding = true;
    return expanding;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader's state is left untouched, so destruction does not mark a
    // save cancelled; otherwise a loader still loading or saving is marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.loadTask != null) && ((this.loadTask.isLoading()) || (this.loadTask.isSaving())))
      this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expandTask != null) && ((this.expandTask.isPending()) || (this.expandTask.isRunning())))
      this.expandTask.cancel();
    super.onDestroy();
  }

  /**
   * Each branch sets a status first and then broadcasts its outcome; an EXPAND with saving sends
   * both the expanded broadcast and the save result.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A null or empty filename skips loading and reports ERROR_LOADING with an ERROR
        // broadcast.
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // The CANCEL flag, a cancelled loader or a cancelled expansion task left from an earlier
          // EXPAND in this instance all turn the result into CANCELLED_LOADING, even when a
          // playlist was read.
          if ((!this.cancelled) && ((this.loadTask == null) || (!this.loadTask.isCancelled())) && ((this.expandTask == null) || (!this.expandTask.isCancelled())))
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced before the broadcast so receivers calling
              // getCurrentPlaylist find the new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            // A null, uncancelled result lands here; the status extra tells receivers why, such as
            // STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND builds on whatever playlist the last LOAD or setCurrentPlaylist left; without one
        // it reports ERROR_EXPANDING with no id.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME");
          // A missing filename extra gives null, and "".equals(null) is false, so the save flag
          // can still be set; savePlaylist then rejects the null name with ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder keeps the source id and name, so the expanded playlist reports the
              // same id as the loaded one.
              this.expandTask = new Playlist.PlaylistBuilder(source.id, source.name);
              if (this.expandTask != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.expandTask;
                // Copies the header fields so the expanded playlist keeps the loaded one's
                // description, author, category and artwork.
                builder.description = source.description;
                builder.author = source.author;
                builder.category = source.category;
                builder.artwork = source.artwork;
                // The four resource arrays go to expand together; build returns the playlist that
                // is handed to AudioService and stored below.
                expanded = builder.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // A cancellation during building wins over a built result, so nothing is broadcast as
          // expanded or saved.
          if ((this.expandTask != null) && (this.expandTask.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before it replaces currentPlaylist.
            AudioService.onPlaylistExpanded(expanded);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            // Saving follows the expanded broadcast, so status moves on from EXPANDED to SAVING
            // and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancel requests are acted upon in onStartCommand
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
   * takes effect while a load or expansion is still running on the worker thread; the CANCEL
   * intent is still queued, but onHandleIntent has no branch for its action.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loadTask != null)
        this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expandTask != null)
        this.expandTask.cancel();
      // stopSelf asks the service to stop, which leads to onDestroy.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
