package com.qualavio.forlifeg.berenk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one intent at a time on the IntentService worker thread, while CANCEL is acted on in
 * onStartCommand on the main thread. The current status is also written to shared preferences so
 * it can be read without this instance.
 */
public class Audio486586_PlaylistManager extends IntentService
{
  /**
   * These are volatile because onStartCommand and onDestroy change them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistBuilder expandTask;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * This is static, so the loaded or expanded playlist outlives each service instance within the
   * process.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  public Audio486586_PlaylistManager()
  {
    super("Audio486586_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
   * onHandleIntent uses 86400000 ms (24 h).
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.action.LOAD", null, paramContext, Audio486586_PlaylistManager.class);
    localIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled or
   * failed. A failed load is an ERROR_LOADING; a cancelled one is left for the caller to report.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loadTask = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.loadTask;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The age is measured from before open, e.g. now 100000, file timestamp 40000 gives age
        // 60000, which is stale under a maximum of 50000.
        long l1 = System.currentTimeMillis();
        this.loadTask.load(this, paramString);
        if ((!this.loadTask.isCancelled()) && (!this.loadTask.isFailed()))
        {
          long l2 = l1 - this.loadTask.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loadTask.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent stores the playlist in currentPlaylist and
          // broadcasts it.
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        if (this.loadTask.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Returns UNKNOWN when no status was ever stored. Enum.valueOf throws IllegalArgumentException
   * if the stored name matches no PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
    {
      String str = PlaylistStatus.UNKNOWN.name();
      localPlaylistStatus1 = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", str));
    }
    return localPlaylistStatus1;
  }

  public static String getActionPrefix()
  {
    return "com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty file name ends in ERROR_SAVING plus an error broadcast, as
   * does an IOException. Only success sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loadTask = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loadTask == null)
        return;
      try
      {
        this.loadTask.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  // Keeps the status in memory and in the shared preferences so other components can query it
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Carries the current status name, so the status must be set before calling. The file name and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted status, so other components can call them without access to
   * the service instance.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    boolean bool = false;
    if (getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING)
      bool = true;
    return bool;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // All broadcast helpers rely on this manager, which exists before onHandleIntent first runs.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not marked cancelled, so a write already under way runs to completion.
    if ((this.status != PlaylistStatus.SAVING) && (this.loadTask != null) && ((this.loadTask.isLoading()) || (this.loadTask.isSaving())))
    {
      Playlist.PlaylistLoader.LoadState localLoadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
      this.loadTask.state = localLoadState;
    }
    if ((this.expandTask != null) && ((this.expandTask.isPending()) || (this.expandTask.isRunning())))
      this.expandTask.cancel();
    super.onDestroy();
  }

  /**
   * Dispatches on the action: LOAD, EXPAND or SAVE. A null intent or any other action does
   * nothing.
   */
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      String str2 = "com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.action.LOAD";
      if (str2.equals(str1))
      {
        PlaylistStatus localPlaylistStatus1 = PlaylistStatus.LOADING;
        setStatus(localPlaylistStatus1);
        String str3 = paramIntent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty file name goes straight to ERROR_LOADING.
        if ((str3 != null) && (!"".equals(str3)))
        {
          Playlist localPlaylist1 = loadPlaylist(str3, l);
          // Any cancel flag wins over a successful read: the playlist is dropped and
          // CANCELLED_LOADING is reported.
          if ((!this.cancelled) && ((this.loadTask == null) || (!this.loadTask.isCancelled())) && ((this.expandTask == null) || (!this.expandTask.isCancelled())))
          {
            if (localPlaylist1 != null)
            {
              Intent localIntent5 = new Intent();
              localIntent5.setAction("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent5.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist changes only after an uncancelled, successful load.
              currentPlaylist = localPlaylist1;
              localIntent5.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", str3);
              localIntent5.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
              this.broadcastManager.sendBroadcast(localIntent5);
              return;
            }
            Intent localIntent4 = new Intent();
            localIntent4.setAction("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent4.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why nothing was loaded, e.g. STALE, NOT_FOUND or
            // ERROR_LOADING.
            localIntent4.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.STATUS", this.status.name());
            localIntent4.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", str3);
            this.broadcastManager.sendBroadcast(localIntent4);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str3, null);
          return;
        }
        PlaylistStatus localPlaylistStatus2 = PlaylistStatus.ERROR_LOADING;
        setStatus(localPlaylistStatus2);
        broadcastError(str3, null);
        return;
      }
      str2 = "com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.action.EXPAND";
      if (str2.equals(str1))
      {
        PlaylistStatus localPlaylistStatus3 = PlaylistStatus.EXPANDING;
        setStatus(localPlaylistStatus3);
        // Expanding needs a playlist already loaded. Otherwise ERROR_EXPANDING is broadcast with
        // neither file name nor id.
        Playlist localObject2 = currentPlaylist;
        if (localObject2 != null)
        {
          String str4 = localObject2.id;
          int i2 = 0;
          // All four array resource ids must be supplied. 0 is never a valid resource id, and
          // getStringArray would throw Resources.NotFoundException.
          int i = paramIntent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str5 = paramIntent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME");
          // A missing file name still enables saving, since "".equals(null) is false. savePlaylist
          // then reports ERROR_SAVING.
          if ((!"".equals(str5)) && (paramIntent.getBooleanExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            i2 = 1;
          Playlist localObject3;
          if (this.cancelled)
          {
            PlaylistStatus localPlaylistStatus7 = PlaylistStatus.CANCELLED_EXPANDING;
            setStatus(localPlaylistStatus7);
            broadcastError(null, localObject2.id);
            return;
          }
          else if (localObject2 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expandTask = new Playlist.PlaylistBuilder(localObject2.id, localObject2.name);
              if (this.expandTask != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistBuilder localPlaylistExpander = this.expandTask;
                // Copies the header fields so the expanded playlist keeps the loaded one's
                // description, author, category and artwork.
                localPlaylistExpander.description = localObject2.description;
                localPlaylistExpander.author = localObject2.author;
                localPlaylistExpander.category = localObject2.category;
                localPlaylistExpander.artwork = localObject2.artwork;
                localObject3 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localObject3 = null;
              }
            }
            else
            {
              localObject3 = null;
            }
          }
          else
          {
            localObject3 = null;
          }
          // Cancellation during expansion overrides a built result, and nothing is stored or
          // broadcast as expanded.
          if ((this.expandTask != null) && (this.expandTask.isCancelled()))
          {
            PlaylistStatus localPlaylistStatus6 = PlaylistStatus.CANCELLED_EXPANDING;
            setStatus(localPlaylistStatus6);
            broadcastError(null, str4);
            return;
          }
          if (localObject3 != null)
          {
            PlaylistStatus localPlaylistStatus5 = PlaylistStatus.EXPANDED;
            setStatus(localPlaylistStatus5);
            // AudioService receives the expanded playlist before it replaces currentPlaylist.
            AudioService.onPlaylistExpanded(localObject3);
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localObject3;
            localIntent1.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.PLAYLIST_ID", localObject3.id);
            this.broadcastManager.sendBroadcast(localIntent1);
            if (i2 != 0)
            {
              // Saving follows the PLAYLIST_EXPANDED broadcast on the same worker thread and sets
              // its own status and broadcasts.
              savePlaylist(localObject3, str5);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str4);
          }
          return;
        }
        PlaylistStatus localPlaylistStatus4 = PlaylistStatus.ERROR_EXPANDING;
        setStatus(localPlaylistStatus4);
        broadcastError(null, null);
        return;
      }
      str2 = "com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.action.SAVE";
      if (str2.equals(str1))
      {
        PlaylistStatus localPlaylistStatus8 = PlaylistStatus.SAVING;
        setStatus(localPlaylistStatus8);
        // SAVE writes whatever currentPlaylist holds. If that is null, the result is ERROR_SAVING.
        Playlist localPlaylist2 = currentPlaylist;
        String str12 = paramIntent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME");
        savePlaylist(localPlaylist2, str12);
        return;
      }
      // Cancel requests are acted upon in onStartCommand
      str2 = "com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.action.CANCEL";
      str2.equals(str1);
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, so cancellation reaches a load or
   * expansion already running. The CANCEL intent is still passed to super and later ignored by
   * onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.qualavio.forlifeg.berenk.Audio486586.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // This flag is never cleared in this instance, so any later LOAD or EXPAND it handles is
      // reported as cancelled.
      this.cancelled = true;
      if (this.loadTask != null)
      {
        Playlist.PlaylistLoader.LoadState localLoadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        this.loadTask.state = localLoadState;
      }
      if (this.expandTask != null)
        this.expandTask.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
