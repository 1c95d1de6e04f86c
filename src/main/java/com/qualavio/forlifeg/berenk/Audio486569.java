/*
 * Runs a screen that lists a fixed set of audio tracks and drives their playback through a bound
 * AudioService, with play, pause, skip, seek, shuffle and repeat controls. The playlist is either
 * built straight from resource arrays in onCreate or, when those arrays name files that must be
 * expanded, arrives later from Audio486569_PlaylistManager through local broadcasts and replaces
 * the playlist field. onStart binds the player service and registers the broadcast receivers, and
 * onStop undoes both, so service callbacks and broadcasts reach the screen only between those two
 * calls. A track's context menu can set the track as ringtone, notification or alarm sound after
 * write-settings and storage permission steps, share it, manage its cached download, or open a
 * track info dialog whose metadata a background task fetches. Shuffle and repeat modes persist in
 * shared preferences and are copied into both the local playlist and the service's playlist.
 */
package com.qualavio.forlifeg.berenk;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the track list adapter's click and
 * context-menu listener, so all three routes end in methods of this class.
 */
public class Audio486569 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {

  /**
   * These three values are the request codes passed to the runtime storage permission request.
   * They are also the keys that setRingtoneWithPermission and onRequestPermissionsResult map to a
   * RingtoneManager type.
   */
  private static final int STORAGE_PERMISSION_RINGTONE = 1;
  private static final int STORAGE_PERMISSION_NOTIFICATION = 2;
  private static final int STORAGE_PERMISSION_ALARM = 3;

  /**
   * File name the playlist manager loads from and saves to; the same name goes into the load,
   * expand, save and download-and-play intents, so they all address one file.
   */
  private static final String PLAYLIST_NAME         = "Audio486569_playlist.json";
  private static final String AUDIO_CN              = "com.qualavio.forlifeg.berenk.AudioActivity";
  /**
   * Keys written by savePlaybackState into the activity's own preferences; LIST_POSITION is read
   * back by refreshTrackList to restore the scroll position.
   */
  private static final String LIST_POSITION         = "listIndex";
  private static final String PLAYER_STATE          = "playerState";
  private static final String CURRENT_TRACK         = "currentTrack";
  /**
   * Key given to every playlist built here, both from the resources and for expansion.
   */
  private static final String PLAYLIST_ID           = "Audio486569/playlist_918524_797311_486569";
  private static final String AUDIO_CACHE_FILE_NAME = "Audio486569_cache.dat";

  /**
   * Bundle keys that onSaveInstanceState and onCreate use to carry the track info dialog, the
   * status line and the refresh state across re-creation.
   */
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String LAST_BAD_HTML      = "LastBad7Html";
  private static final String TRACK_INFO_TITLE   = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM   = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST  = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR    = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATUS_TEXT        = "StatusText";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String REFRESH_PENDING  = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH     = "NeedRefreshAction";
  private static final String PLAYLIST_EXPAND  = "PlaylistIsExpandable";

  /**
   * Ids for the managed dialogs: showDialog with one of these reaches onCreateDialog the first
   * time and onPrepareDialog on every showing.
   */
  private static final int DIALOG_TRACK_INFO      = 2;
  private static final int DIALOG_GETTING_TRACK_INFO  = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult resumes the ringtone flow
   * only for this code.
   */
  private static final int PERMISSION_REQUEST_CODE = 50;

  private static boolean enabled = true;

  /**
   * -1 means not resolved yet; onCreate then looks up the theme's default color id, which the
   * share fallback text uses.
   */
  int defaultColorId = -1;

  /**
   * Ringtone request kept across the permission dialogs and the settings screen: the
   * STORAGE_PERMISSION_* code and the playlist index, both -1 when nothing is pending. The decline
   * and cancel paths and the permission result reset both.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. The service connection or
   * refreshTrackList plays it once and then resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Re-read from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;

  /**
   * ~0x20000000 is 0xDFFFFFFF, which reads as white with alpha 0xDF in ARGB. applyThemeColors
   * replaces both values when the toolbar theme resolves.
   */
  private int accentColor = ~0x20000000;
  private int tintColor = ~0x20000000;

  /**
   * serviceBound is set by the connection callback. serviceBinding marks a bindService call
   * already made, so onStart and playTrack don't bind a second time before the callback arrives.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Gates for the context menu entries; onContextItemSelected checks the same flags again when an
   * entry is chosen.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;

  private boolean shareAllowed = true;
  private boolean shareMenuAllowed = true;

  /**
   * Flipped on each blinker run so the current-time text alternates between visible and invisible
   * while playback is paused.
   */
  private boolean titleBlinkVisible = false;

  private LocalBroadcastManager localBroadcastManager;

  private AudioServiceReceiver audioServiceReceiver;

  private CacheUpdateTask cacheTask;

  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * True when the resource arrays name files that must be expanded. It selects the manager-driven
   * playlist path and is saved across re-creation.
   */
  private boolean playlistExpandable;

  /**
   * Asks for track 0 to play once the service and the playlist are both ready; onCreate clears it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;

  /**
   * Created during field initialization on the main thread, so runnables that metadata callbacks
   * post through it run on the UI thread.
   */
  private final Handler mainHandler = new Handler();

  private int lastRotation = -1;

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio486569_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  private AudioService audioService;
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Set when the info dialog is shown and cleared by the dialog's OK and cancel handlers;
   * onPrepareDialog fills the dialog view only while it is true.
   */
  boolean showingTrackInfo;
  private View trackInfoView;

  /**
   * Backing values for the info dialog. They survive re-creation through the bundle, so the dialog
   * can be refilled without fetching again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose metadata is being fetched; it is non-null only between the start of a fetch and
   * showTrackInfo or a cancel.
   */
  AudioItem pendingTrackItem;
  MetadataTask trackTask;
  /**
   * Compared with a live stream's URL before fetching its HTML page; an equal URL skips the fetch
   * and the dialog shows without stream data.
   */
  volatile String lastBadHtml;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private SeekBar seekBar;
  private int toolbarColor;
  private String statusText;
  private boolean needRefresh;
  /**
   * Receives the player service. On connect it adopts the service's playlist when that matches
   * ours, or hands ours to a service holding none, then runs any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
      // The service comes from the binder's reference; the branches below still check audioService
      // for null.
      audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
      serviceBound = true;
      updatePlayerUi();
      // Restarts the paused-state blink when the service is paused on this screen's playlist, as
      // the Paused broadcast would.
      if (audioService != null && isPlaylistPlaying()
          && audioService.playbackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.currentPlaylist();
        // A non-empty service playlist that matches ours replaces the local one, so both sides
        // share one object and one cursor; a non-matching one is left alone. An empty or missing
        // service playlist receives ours instead.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        // A track index from the intent takes priority over the generic auto-play of track 0;
        // either one runs once and is then cleared.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The icons show the stored modes rather than the service's, since getShuffleMode and
      // getRepeatMode read the preferences first.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
      serviceBound = false;
    }
  };
  private AudioCacheApi cacheTaskHolder;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  /**
   * Cache service connection. On connect it selects the shared cache file and merges this screen's
   * own cache file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
      cacheBound = true;
      audioCacheService.select("audio_cache.dat");
      audioCacheService.mergeCache(AUDIO_CACHE_FILE_NAME);
    }
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
      cacheBound = false;
      cacheTaskHolder = null;
    }
  };
  /**
   * Each run toggles the current-time text. The blinker is started when playback pauses and
   * stopped by stopTitleBlink, which leaves the text visible.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (titleBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  /**
   * Polls the service position about once a second and reposts itself only while the service
   * reports playing, so the polling ends on pause or stop. A position of -1 means none and shows
   * 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPos = audioService.position();
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormat.format(seekPos));
          } else {
            seekBar.setProgress(seekPos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean refreshPending;
  private Playlist playlist;
  protected RecyclerView recyclerView;

  @Override
  public void onCreate(final Bundle bundle) {
    super.onCreate(bundle);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio486569_activity_title);

    // The player controls are inflated from this stub before any control lookup below, because the
    // buttons live in that layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps whatever id the music_controls layout gives it.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Buttons are cached in fields so that updatePlayPauseVisibility can toggle them later without
    // looking them up again.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    this.layoutManager = layoutManager;
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColorId == -1) {
      defaultColorId = ThemeColors.defaultColorId(this);
    }

    boolean restoringTrackInfo;

    // A non-null bundle means re-creation: dialog state, status line and refresh flags come back
    // from onSaveInstanceState. A restored pending item counts as restoring track info even when
    // no dialog was showing, and that later sets the playlist's maximum age to zero.
    if (bundle != null) {
      restoringTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml      = bundle.getString(LAST_BAD_HTML);

      pendingTrackItem = bundle.getParcelable(GETTING_TRACK_INFO);
      if (pendingTrackItem != null) {
        restoringTrackInfo = true;
      }

      trackInfoTitle       = bundle.getString(TRACK_INFO_TITLE);
      trackInfoAlbum       = bundle.getString(TRACK_INFO_ALBUM);
      trackInfoArtist      = bundle.getString(TRACK_INFO_ARTIST);
      trackInfoYear        = bundle.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast   = bundle.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);

      trackInfoScrollY    = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText          = bundle.getString(STATUS_TEXT);
      // Restored status text goes to the title view right away, so the bar isn't blank until the
      // service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshPending   = bundle.getBoolean(REFRESH_PENDING);
      needRefresh      = bundle.getBoolean(NEED_REFRESH);
      playlistExpandable = bundle.getBoolean(PLAYLIST_EXPAND);
    } else {
      restoringTrackInfo = false;
    }

    final Intent intent = getIntent();
    if (intent != null) {
      // Stays -1 when the extra is absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }

    autoPlayPending = false;

    // When the manager is not already loading or expanding, this screen decides how to get the
    // playlist. Expandable arrays trigger a load of the saved file, whose result arrives as a
    // broadcast; plain arrays build the playlist here and fill the list at once.
    if (!Audio486569_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.hasExpandedFiles(this,
          R.array.Audio486569_track_types,
          R.array.Audio486569_track_files);

      if (playlistExpandable) {
        // needRefresh keeps the refresh menu item, so only expandable playlists offer one.
        needRefresh = true;
        // A fresh start with no track info showing or being restored lets the saved playlist be
        // reused for up to a day. Otherwise a zero maximum age is passed instead.
        long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
        loadPlaylistFromService(maxAge);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_ID;
        Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
            R.array.Audio486569_track_files,
            R.array.Audio486569_track_titles,
            R.array.Audio486569_track_descriptions,
            R.array.Audio486569_track_types);
        // The stored shuffle and repeat modes are copied in, so a fresh playlist starts in the
        // modes the user last chose.
        resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.owner = getClass().getName();
        playlist = resourceBuilder.build();

        refreshTrackList();
      }
    } else {
      // The manager is still busy from an earlier instance. A restored bundle already holds the
      // flags; with no bundle they are recomputed. An expansion in progress shows the spinner, or
      // defers it until the menu exists.
      if (bundle == null) {
        playlistExpandable = Playlist.hasExpandedFiles(this,
            R.array.Audio486569_track_types,
            R.array.Audio486569_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio486569_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }

    // set the volume controls to affect media stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.showAd(this, adView);

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 tells applyThemeColors to derive the accent from the toolbar theme; onToolbarSwatchReady
    // may call it again later with a real color.
    applyThemeColors(-1);
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share is pinned to the toolbar when allowed, and is otherwise removed from the inflated
    // menu.
    if (shareMenuAllowed) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is kept only when a refresh exists. refreshPending means updateRefreshAction
    // ran before the menu existed, so the spinner is attached now.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        updateRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the maximum
   * age extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
   * PlaylistManagerReceiver, which is registered only between onStart and onStop.
   */
  private void loadPlaylistFromService(final long maxAgeMillis) {
    final Intent intent = new Intent("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.action.LOAD", null, Audio486569.this, Audio486569_PlaylistManager.class);
    intent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
    intent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void refreshTrackList() {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created on the first call; later calls hand the new playlist to the existing
    // adapter.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio486569));
    } else {
      final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // retrieve the index of the list item that was at the top of the list.
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Same key and same preferences that savePlaybackState writes; 0 when nothing has been
      // saved.
      int listIndex = prefs.getInt(LIST_POSITION, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Auto-play fires only when the service is active, or paused on some other playlist; a service
    // paused on this playlist keeps its pause. Example: with autoPlayTrack 3 and the service
    // paused on a matching playlist, nothing plays, yet autoPlayTrack still drops to -1, so it
    // never fires later.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final Playlist servicePlaylist = audioService.currentPlaylist();
        final boolean isServicePlaylist = playlist.matches(servicePlaylist);
        if (audioService.isActive() || (audioService.isPaused() && !isServicePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        final Playlist servicePlaylist = audioService.currentPlaylist();
        final boolean isServicePlaylist = playlist.matches(servicePlaylist);
        if (audioService.isActive() || (audioService.isPaused() && !isServicePlaylist)) {
          playTrack(0);
        }
      } else {
        // Nothing is pending, so the method returns without touching the flags.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Starts a full expansion. The manager's shared current-playlist slot is seeded with a playlist
   * that carries this screen's key, owner and modes but none of the resource arrays. The array ids
   * then go out so the manager fills the playlist and saves it to PLAYLIST_NAME. PLAYLIST_EXPANDED
   * later hands the result to PlaylistManagerReceiver, and the spinner started here stops on
   * EXPANDED or ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent i = new Intent("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio486569_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = PLAYLIST_ID;
    builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.owner = getClass().getName();
    Audio486569_PlaylistManager.setCurrentPlaylist(builder.build());
    i.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486569_track_files);
    i.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486569_track_titles);
    i.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486569_track_descriptions);
    i.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486569_track_types);
    i.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
    i.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);

    updateRefreshAction();
  }

  /**
   * Play, pause, skip buttons, title and both times take the accent color. The shuffle and repeat
   * indicators take the tint, which is the theme's tint for that accent, or the accent itself when
   * no toolbar theme resolves. With -1 the accent comes from the toolbar theme's default color,
   * and keeps its previous value when there is none.
   */
  private void applyThemeColors(int newAccentColor) {
    if (newAccentColor == -1) {
      int themeId = ThemeAttrs.themeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        accentColor = ThemeAttrs.defaultColor(ThemeAttrs.resolveTheme(this, themeId));
      }
    } else {
      accentColor = newAccentColor;
    }

    tintColor = accentColor;
    int themeId = ThemeAttrs.themeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      tintColor = ThemeAttrs.tintFor(ThemeAttrs.resolveTheme(this, themeId), accentColor);
    }

    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(accentColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(accentColor);
    }

    image = (ImageView) findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(accentColor);
    }
  }

  /**
   * A swatchColor of -1 means no swatch: the control bar background is left as it is, but the
   * colors are still reapplied from themeColor, where -1 again means derive from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout playerView = (LinearLayout) findViewById(R.id.music_controls);
      if (playerView != null) {
        playerView.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(themeColor);
  }

  /**
   * Rebuilds the control bar from the service. When the service holds this playlist, the seek bar
   * is enabled and ranged to the track duration, times and title are filled, and polling starts if
   * playing. Otherwise every control resets to the empty state.
   */
  private void updatePlayerUi() {
    // Looked up on every call, because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.duration());
          // A title already shown is kept, so now-playing text from the service isn't overwritten.
          // The service's title is used only when no title is shown or the shown one is the
          // no-track text.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            final String title = audioService.getCurrentTitle();
            setTrackTitle(title);
          }
          int seekPos = audioService.position();
          final String currentTime;
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            currentTime = TimeFormat.format(seekPos);
          } else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          seekPos = audioService.duration();
          String totalTime = seekPos != -1 ? TimeFormat.format(seekPos) : "0:00";
          setTotalTime(totalTime);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener is attached on each call. A user drag seeks only while the service holds
        // this playlist, but the time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              String time = TimeFormat.format(progress);
              setCurrentTime(time);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseVisibility(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseVisibility(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        // Rows are rebound so they reflect the service's new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * statusText is what onSaveInstanceState stores and what other code compares with the no-track
   * string. titleView is cached, and playTrack and onStop clear it so it is looked up again.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setCurrentTime(String str) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(str);
    }
  }

  private void setTotalTime(String str) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(str);
    }
  }

  /**
   * Moves the playlist cursor to adapterIndex. If the adapter has an item there and the service is
   * known, it gives the service this playlist and sends a play intent for that index. Without a
   * binding it also binds, so the connection callback fills the UI; otherwise the UI updates at
   * once. If the item or the service is missing, nothing is sent to the service.
   */
  private void playTrack(final int adapterIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(adapterIndex);
    }
    final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(adapterIndex);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getActionPlay(), null, Audio486569.this, audioService.getClass());
      intent.putExtra("com.qualavio.forlifeg.berenk.extra.TRACK_INDEX", adapterIndex);
      startService(intent);
      // Makes setTrackTitle look up the title view again.
      titleView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  /**
   * Builds the share text. Worked cases: title Song, artist A, empty album, year 1999 gives Song
   * (A, 1999); no artist, album B, no year gives Song (B); only a year gives Song (1999). With
   * showUrl the URL follows after a space, and an item with no title falls back to its URL. The
   * result always passes through the listening_to format string, even when the text is empty.
   */
  private String describeTrack(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.showUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      } else {
        String url = item.url;
        if (url != null && url.length() > 0) {
          text = item.url;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the pending request, then asks the user to open the system write-settings screen for
   * this package. The answer comes back in onActivityResult under PERMISSION_REQUEST_CODE;
   * declining or cancelling clears the pending request.
   */
  private void requestWriteSettingsAndSetRingtone(int permissionRequestCode, int trackIndex) {
    this.permissionRequestCode = permissionRequestCode;
    this.pendingTrackIndex = trackIndex;
    showChoiceDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialogInterface, int which) {
            // The same listener handles both buttons, so any button other than the positive one
            // counts as declining.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.qualavio.forlifeg.berenk"));
                startActivityForResult(intent, PERMISSION_REQUEST_CODE);
              } break;
              default:
                Audio486569.this.permissionRequestCode = -1;
                Audio486569.this.pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            Audio486569.this.permissionRequestCode = -1;
            Audio486569.this.pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Second step of the ringtone flow. With storage permission it dispatches straight to
   * setRingtone for the type that permissionRequestCode names. Without it, it requests the
   * permission under that same code, first explaining why when the system says a rationale is due;
   * onRequestPermissionsResult finishes the job.
   */
  private void setRingtoneWithPermission(int permissionRequestCode, int trackIndex) {
    this.permissionRequestCode = permissionRequestCode;
    this.pendingTrackIndex = trackIndex;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showChoiceDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  ActivityCompat.requestPermissions(Audio486569.this,
                      new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      Audio486569.this.permissionRequestCode);
                } break;
                default: {
                  Audio486569.this.permissionRequestCode = -1;
                  Audio486569.this.pendingTrackIndex = -1;
                } break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              Audio486569.this.permissionRequestCode = -1;
              Audio486569.this.pendingTrackIndex = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
      }
    } else {
      // Codes outside 1 to 3 do nothing here, but the pending state is still cleared below.
      switch(permissionRequestCode) {
        case STORAGE_PERMISSION_RINGTONE:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case STORAGE_PERMISSION_NOTIFICATION:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case STORAGE_PERMISSION_ALARM:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      this.permissionRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument.
   */
  private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Settings.System.canWrite exists only from API 23; earlier API levels are treated as allowed.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * The scroll position and playlist cursor are saved on every pause, so they are stored even if
   * the process ends before onStop.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Also stores the pending metadata item, so it is available again after re-creation.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the key
    // is omitted and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(REFRESH_PENDING, refreshPending);
    outState.putBoolean(NEED_REFRESH, needRefresh);
    outState.putBoolean(PLAYLIST_EXPAND, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Coming back from a stop, an expandable playlist is refreshed according to the manager's
   * recorded status. EXPANDED runs a new expansion, SAVED reloads the file with a maximum age of
   * one day, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      final PlaylistStatus status = Audio486569_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFromService(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Binds only when neither bound nor binding. The START intent with player type 0 creates the
    // service if needed; the connection callback, not this call, sets audioService.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.qualavio.forlifeg.berenk.audio.action.START", null, Audio486569.this, AudioService.class);
      intent.putExtra("com.qualavio.forlifeg.berenk.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null, and onStop unregisters it and nulls
    // the field, so registrations never double up.
    if (audioServiceReceiver == null) {
      IntentFilter f = new IntentFilter("com.qualavio.forlifeg.berenk.broadcast.STATE_CHANGED");
      f.addAction("com.qualavio.forlifeg.berenk.broadcast.NOW_PLAYING_TEXT_CHANGED");
      f.addAction("com.qualavio.forlifeg.berenk.broadcast.POSITION_CHANGED");
      f.addAction("com.qualavio.forlifeg.berenk.broadcast.TRACK_CHANGED");
      f.addAction("com.qualavio.forlifeg.berenk.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, f);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter f = new IntentFilter("com.qualavio.forlifeg.berenk.SetRingtoneService.RINGTONE_SET");
      f.addAction("com.qualavio.forlifeg.berenk.SetRingtoneService.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, f);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter f = new IntentFilter("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.broadcast.PLAYLIST_LOADED");
      f.addAction("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      f.addAction("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.broadcast.PLAYLIST_SAVED");
      f.addAction("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      f.addAction("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Audio486569.PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, f);
      }
    }

    // Draws the control bar from whatever audioService holds now; the connection callback redraws
    // it once binding completes.
    updatePlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves an expandable playlist unless the manager is already saving or expanding it.
    if (playlistExpandable) {
      if (!Audio486569_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // serviceBinding is reset only here, together with the unbind, which also drops a bind still
    // in flight.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The view fields are dropped so the next start looks them up afresh.
    titleView = null;

    seekBar = null;

    // This also clears refreshPending, so a spinner deferred before the menu existed is not
    // applied later.
    stopRefreshAnimation();
  }

  /**
   * Removing the action view brings back the item's normal icon.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    refreshPending = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The metadata task is cancelled and dropped, together with its item, when the screen is
    // destroyed.
    if (trackTask != null) {
      trackTask.cancel(true);
      trackTask = null;
    }
    pendingTrackItem = null;

    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Return from the write-settings screen. If writing is now allowed and a request is still
    // pending, the flow moves on to the storage check; otherwise the pending request is dropped.
    // Other request codes go only to the base class.
    switch(requestCode) {
      case PERMISSION_REQUEST_CODE:
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
          }
        } else {
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // retainingInstance stays true from here until the next onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {

      // Repeat items act only when there is a playlist and otherwise fall through to the base
      // class. Shuffle items always apply but report themselves unhandled, so the base class sees
      // them too.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // Refresh saves the list position first, then expands the playlist again from the resources.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // Share text prefers what the service is playing: its title, unless that is empty or the
      // no-track text, plus the URL when the item shows it. Without a service track the playlist's
      // current item is described instead; with neither, a fallback built from the default color
      // name is sent.
      case R.id.share: {
        String description = "";

        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getCurrentTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, title);
          }
          AudioItem playingItem = audioService.currentItem();
          if (playingItem != null && playingItem.showUrl()) {
            if (description.length() > 0) {
              description += " ";
            }
            description += playingItem.url;
          }
        } else {
          if (playlist != null && playlist.currentIndex() != -1) {
            AudioItem trackItem = playlist.currentItem();
            description = describeTrack(trackItem);
          }
        }
        String text = description.length() == 0 ?
            getString(R.string.listening_to, ThemeColors.colorName(this, defaultColorId)) : description;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getActionStop(), null, Audio486569.this, audioService.getClass()));
        }
        handled = true;
        break;
    }

    if (handled) {
      return true;
    }

    // Otherwise, perform the default processing.
    if (super.onOptionsItemSelected(item)) {
      return true;
    }

    return false;
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
   */
  @SuppressWarnings("deprecation")
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    {
      // Set the checked mode in the Shuffle menu item.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
        SubMenu submenu = item.getSubMenu();
        if (submenu != null) {
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
          item = submenu.findItem(menuItemId);
          if (item != null) {
            item.setChecked(true);
          }
        }
      }
    }

    {
      // Set the checked mode in the Repeat menu item.
      MenuItem item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
        SubMenu submenu = item.getSubMenu();
        if (submenu != null) {
          Playlist.RepeatMode repeatMode = getRepeatMode();
          int menuItemId = R.id.repeat_mode_off;
          switch (repeatMode) {
            case ONE_TRACK:
              menuItemId = R.id.repeat_mode_single;
              break;
            case ALL_TRACKS:
              menuItemId = R.id.repeat_mode_all;
              break;
            default:
              break;
          }
          item = submenu.findItem(menuItemId);
          if (item != null) {
            item.setChecked(true);
          }
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Modes live in a preferences file named after the AudioActivity class name, separate from the
   * per-activity preferences that hold the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(AUDIO_CN, Context.MODE_PRIVATE);
  }

  /**
   * Preferences come first, with SEQUENTIAL as the stored default. The playlist, the service and
   * SEQUENTIAL are tried in that order only when no preferences object comes back. A stored name
   * that matches no constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    final SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.shuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Same lookup order as getShuffleMode, with OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    final SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.repeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, stores it, and shows
   * reason as a toast when one is given. Turning shuffle on shuffles both, except that the service
   * playlist is not shuffled again when isSameOrder reports it already has the local order.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String reason) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    final Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.currentPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the new mode is stored before any later read.
        editor.commit();
      }
    }
    if (reason != null && reason.length() > 0) {
      showToast(reason);
    }
  }

  /**
   * The service receives the mode through its setter, while the playlist field is written
   * directly; the mode is then stored and the icon updated.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String reason) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (reason != null && reason.length() > 0) {
      showToast(reason);
    }
  }

  /**
   * Sequential shows the plain shuffle icon in the tint color. Shuffle keeps the current drawable
   * and colors it with the accent.
   */
  @SuppressWarnings("deprecation")
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Off and all-tracks use the repeat icon and one-track uses the repeat-one icon. Off is tinted,
   * and the two active modes take the accent color, which is applied last.
   */
  @SuppressWarnings("deprecation")
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;
        case ONE_TRACK:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public void onClick(final View view) {
    if (view != null) {
      Intent intent;
      switch (view.getId()) {
        // Prev and next go to the service only while it holds this playlist. Otherwise they move
        // just the local cursor and redraw the list, and without a playlist they show an error.
        case R.id.prev:
          if (isPlaylistPlaying()) {
            startService(new Intent(audioService.getActionRewind(), null, Audio486569.this, audioService.getClass()));
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;

        // Play hands this playlist to the service and asks it to start at the playlist's current
        // index, or at 0 without a playlist, with player type 0.
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            intent = new Intent(audioService.getActionPlay(), null, Audio486569.this, audioService.getClass());
            intent.putExtra("com.qualavio.forlifeg.berenk.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
            intent.putExtra("com.qualavio.forlifeg.berenk.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getActionPause(), null, Audio486569.this, audioService.getClass()));
          }
          break;

        case R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.getActionStop(), null, Audio486569.this, audioService.getClass()));
          }
          break;

        case R.id.next:
          if (isPlaylistPlaying()) {
            startService(new Intent(audioService.getActionSkip(), null, Audio486569.this, audioService.getClass()));
          } else {
            if (playlist != null) {
              playlist.advance(Playlist.AdvanceCause.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;

        // The shuffle button toggles between the two modes. The repeat button cycles Off, one
        // track, all tracks and back to Off, each step with a toast.
        case R.id.indicator_shuffle:
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat:
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch(repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;
      }
    }
  }

  /**
   * One Toast is reused, so quick toggles replace its text instead of queuing several toasts; null
   * or empty messages show nothing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position) {
    // The group id encodes the action and the item id carries the track position, which
    // onContextItemSelected reads back as the playlist index. Group 6 is track info, 1 ringtone, 2
    // notification sound, 3 alarm and 4 share; an invalid position adds no entries.
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio, as hasTelephony reports it.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onTrackClicked(final int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Dispatches on the group id and uses the item id as the playlist index. Groups 1 to 3 first
    // make sure the app may write system settings, then go through the storage step. Groups 11 to
    // 19 drive downloads, cache state and the service. Cases that break out still return true at
    // the end.
    final int adapterIndex = item.getItemId();

    // An item id of -1 carries no track position, so the base class handles the item.
    if (adapterIndex == -1) {
      return super.onContextItemSelected(item);
    }

    AudioItem trackItem;
    Intent intent;
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(STORAGE_PERMISSION_RINGTONE, adapterIndex);
            return true;
          } else {
            requestWriteSettingsAndSetRingtone(STORAGE_PERMISSION_RINGTONE, adapterIndex);
            return true;
          }
        }
        break;

      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(STORAGE_PERMISSION_NOTIFICATION, adapterIndex);
            return true;
          } else {
            requestWriteSettingsAndSetRingtone(STORAGE_PERMISSION_NOTIFICATION, adapterIndex);
            return true;
          }
        }
        break;

      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(STORAGE_PERMISSION_ALARM, adapterIndex);
            return true;
          } else {
            requestWriteSettingsAndSetRingtone(STORAGE_PERMISSION_ALARM, adapterIndex);
            return true;
          }
        }
        break;

      case 4:
        if (shareAllowed) {
          intent = null;
          if (playlist != null) {
            trackItem = playlist.getItem(adapterIndex);
            if (trackItem != null) {
              String description = describeTrack(trackItem);
              if(description.length() == 0) {
                description = getString(R.string.listening_to, ThemeColors.colorName(this, defaultColorId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, description);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;

      // Track info stores the item and opens the progress dialog, whose preparation starts the
      // fetch.
      case 6:
        if (playlist != null) {
          final AudioItem infoItem = playlist.getItem(adapterIndex);
          if (infoItem != null) {
            pendingTrackItem = infoItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;

      case 11:
        if (playlist != null) {
          AudioItem downloadItem = playlist.getItem(adapterIndex);
          // Download-and-play skips live and non-downloadable items. It builds a PendingIntent
          // that plays this index, carrying the playlist id, the manager's action prefix and a
          // second PendingIntent that reloads the saved playlist. It hands that to the bound cache
          // service, or sends a DOWNLOAD intent with autoplay when no cache service is bound.
          // Fresh request codes from IdSource keep these PendingIntents from being matched to
          // earlier ones, because Android ignores extras when it compares them.
          if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
            final int requestCode = IdSource.nextId();
            final Playlist cachePlaylist = playlist;
            final String trackTitle = downloadItem.title;

            Intent playIntent = new Intent("com.qualavio.forlifeg.berenk.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.qualavio.forlifeg.berenk.extra.TRACK_INDEX", adapterIndex);
            playIntent.putExtra("com.qualavio.forlifeg.berenk.extra.PLAYER_TYPE", 0);
            if (cachePlaylist != null) {
              playIntent.putExtra("com.qualavio.forlifeg.berenk.extra.PLAYLIST_ID", cachePlaylist.id);
            }
            playIntent.putExtra("com.qualavio.forlifeg.berenk.extra.PLAYLIST_MANAGER_PREFIX", Audio486569_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              playIntent.putExtra("com.qualavio.forlifeg.berenk.extra.TITLE", trackTitle);
            }
            Intent loadPlaylistIntent = Audio486569_PlaylistManager
                .buildLoadIntent(this, PLAYLIST_NAME);
            PendingIntent restorePlaylistPendingIntent = PendingIntent.getService(this,
                IdSource.nextId(), loadPlaylistIntent, 0);
            playIntent.putExtra("com.qualavio.forlifeg.berenk.extra.PLAYLIST_LOAD_INTENT", restorePlaylistPendingIntent);
            PendingIntent playPendingIntent = PendingIntent.getService(Audio486569.this,
                requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(downloadItem.url, false, true, playPendingIntent);
              }
              else {
                Intent i = new Intent("com.qualavio.forlifeg.berenk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI", downloadItem.url);
                i.putExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY", true);
                i.putExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(i);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(Audio486569.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        if (playlist != null) {
          AudioItem downloadItem = playlist.getItem(adapterIndex);
          // Queues a download without autoplay; live streams and non-downloadable items are
          // skipped.
          if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(downloadItem.url);
            } else {
              intent = new Intent("com.qualavio.forlifeg.berenk.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI", downloadItem.url);
              intent.putExtra("com.qualavio.forlifeg.berenk.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
        break;

      case 13:
        if (playlist != null) {
          // Cancelling needs the bound cache service; without it the item falls through to the
          // final return true.
          if (audioCacheService != null) {
            trackItem = playlist.getItem(adapterIndex);
            if (trackItem != null) {
              audioCacheService.cancelDownload(trackItem.url);
              return true;
            }
          }
        }
        break;

      // Groups 14 and 15 both play the track.
      case 14:
      case 15:
        playTrack(adapterIndex);
        getEventName();
        getActivityTitleForAnalytics();
        return true;

      case 16:
        // Pause, stop and restart act only when the service holds this playlist and isAvailable
        // accepts the index; otherwise they fall through.
        if (audioService != null && playlist != null) {
          final Playlist servicePlaylist = audioService.currentPlaylist();
          boolean matches = playlist.matches(servicePlaylist);
          boolean isServiceTrack = matches && playlist.isAvailable(adapterIndex);
          if (isServiceTrack) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getActionPause(), null, Audio486569.this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;

      case 17:
        if (audioService != null && playlist != null) {
          final Playlist servicePlaylist = audioService.currentPlaylist();
          boolean matches = playlist.matches(servicePlaylist);
          boolean isServiceTrack = matches && playlist.isAvailable(adapterIndex);
          if (isServiceTrack) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getActionStop(), null, Audio486569.this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;

      case 18:
        if (audioService != null && playlist != null) {
          boolean handled = false;
          final Playlist servicePlaylist = audioService.currentPlaylist();
          boolean matches = playlist.matches(servicePlaylist);
          boolean isServiceTrack = matches && playlist.isAvailable(adapterIndex);
          // Restart seeks the service to 0 when it holds this playlist and resets the cached
          // progress for the URL. With a different service playlist, only the cache progress is
          // reset. The list is redrawn only after one of these has happened.
          if (isServiceTrack) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              final String audioUrl = playlist.urlAt(adapterIndex);
              audioCacheService.setProgress(audioUrl, 0);
            }
            handled = true;
          } else if (audioCacheService != null) {
            final String audioUrl = playlist.urlAt(adapterIndex);
            audioCacheService.setProgress(audioUrl, 0);
            handled = true;
          }
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;

      case 19:
        // Deletes the cached file, either directly through the bound cache service or through a
        // DELETE intent.
        if (playlist != null) {
          trackItem = playlist.getItem(adapterIndex);
          if (trackItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(trackItem.url);
              return true;
            } else {
              intent = new Intent("com.qualavio.forlifeg.berenk.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.qualavio.forlifeg.berenk.extra.FROM_URI", trackItem.url);
              startService(intent);
              return true;
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Final step of the ringtone flow. It checks that external storage is mounted, the index is
   * valid, the item is not a live stream and, for ringtones, the device has telephony. Then it
   * hands item, folder and type to SetRingtoneService. Each failed check shows its own toast.
   */
  private void setRingtone(int position, final int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else {
            if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.qualavio.forlifeg.berenk.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.qualavio.forlifeg.berenk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.qualavio.forlifeg.berenk.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Request codes are the STORAGE_PERMISSION_* values passed in setRingtoneWithPermission. An
    // empty grantResults array, as after an interrupted request, counts as a denial.
    switch (requestCode) {
      case STORAGE_PERMISSION_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case STORAGE_PERMISSION_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case STORAGE_PERMISSION_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending state is cleared after every result, whether granted or not.
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private boolean hasTelephony() {
    final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Mirrors service broadcasts into the control bar. Broadcasts are ignored unless the service
   * holds this playlist, so playback of a different playlist doesn't drive these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.qualavio.forlifeg.berenk.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.STATE");
        // The state extra is a PlaybackState name; valueOf throws for a null or unknown name.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the new title and the pause button with the time reset. Playing
          // redraws the whole bar. Paused shows play and starts the blink. Stopped resets the time
          // and blanks the title unless it already reads no-track.
          case Preparing: {
            if (audioService != null) {
              String title = audioService.getCurrentTitle();
              setTrackTitle(title);
            }

            updatePlayPauseVisibility(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Playing: {
            updatePlayerUi();

            updatePlayPauseVisibility(true);
            stopTitleBlink();
            break;
          }
          case Paused: {
            updatePlayPauseVisibility(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          }
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseVisibility(false);
            stopTitleBlink();
            if (statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          default: {
            break;
          }
        }

        // Every state change redraws the list rows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.qualavio.forlifeg.berenk.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int seekPos = intent.getIntExtra("com.qualavio.forlifeg.berenk.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          final String time = TimeFormat.format(seekPos);
          setCurrentTime(time);
        }
      } else if ("com.qualavio.forlifeg.berenk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text shows the no-track string. While stopped, a non-empty text blanks the
        // title unless the title already reads no-track.
        String nowPlaying = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.NOW_PLAYING_TEXT");
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = Audio486569.this.getString(R.string.no_track);
        } else if (audioService != null && audioService.playbackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(Audio486569.this.getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.qualavio.forlifeg.berenk.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.qualavio.forlifeg.berenk.broadcast.ERROR".equals(action)) {
        // Service errors replace the title text.
        String error = intent.getStringExtra("com.qualavio.forlifeg.berenk.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Publishes the playlist through the manager's shared current-playlist slot, then asks the
   * manager to save it to PLAYLIST_NAME.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.action.SAVE", null, Audio486569.this, Audio486569_PlaylistManager.class);
    intent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
    Audio486569_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands a newly loaded playlist to the service, keeping the current track if the playlists match.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Callers assign newPlaylist to the playlist field first, so the isSame test compares the
    // service's playlist with the new one. A different, non-matching service playlist is kept and
    // the method returns. When the playlists match, the service's cursor is carried over, or, when
    // it is -1 or points at a track other than the one the service plays, found again by item and
    // then by URL. Example: cursor -1, service playing URL u, new playlist holding u at 2: the new
    // cursor is 2.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.currentPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.isSame(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.currentIndex();
          if (currentIndex == -1
              || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.currentItem())) {
            AudioItem currentItem = audioService.currentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copies the service's playback state, so a later save of PLAYER_STATE reflects what the
        // service is doing.
        newPlaylist.playbackState = audioService.playbackState();
      }
      // Reached unless the mismatch return above fires, including when the service had no playlist
      // before.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // updateService is decided before playlist is replaced. It is true when the service exists
        // and either holds no playlist or holds one that matches the previous local playlist.
        boolean updateService = true;
        if (audioService == null
            || audioService.currentPlaylist() != null && !audioService.currentPlaylist().matches(playlist)) {
          updateService = false;
        }
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The loaded playlist is read from the manager's shared slot, not from the intent.
        final Playlist loadedPlaylist = Audio486569_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The freshly loaded playlist is saved back through the manager.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlayerUi();
          if (audioService != null && isPlaylistPlaying()
              && audioService.playbackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no usable saved file, the screen falls back to a full expansion.
        expandPlaylist();
      } else if ("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = true;
        if (audioService == null
            || audioService.currentPlaylist() != null && !audioService.currentPlaylist().matches(playlist)) {
          updateService = false;
        }
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist expandedPlaylist = Audio486569_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner stops whether or not a playlist arrived.
        stopRefreshAnimation();
      } else if ("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for unknown names; of the error statuses, only an expansion error stops
          // the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch(status) {
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (!"com.qualavio.forlifeg.berenk.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.qualavio.forlifeg.berenk.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives fetched metadata, possibly on a background thread, and shows the info dialog on the
   * main thread through mainHandler. The task and pending item are cleared first, so a later
   * cancel or state save does not act on a finished fetch.
   */
  void showTrackInfo(final AudioItem trackItem, final PlaylistResult metadata) {
    trackTask = null;
    pendingTrackItem = null;

    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String shoutcast;

          // Only the instance from PlaylistResult.empty() counts as no data, because the
          // comparison is by reference. With data, the title gets the stream description after a
          // blank line. The stream section lists online status, listeners against the limit, peak,
          // maximum and bitrate, one per line. Example: online 1, 12 of 100 listeners, peak 40,
          // max 100, bitrate 128 yields five lines from those string resources with these numbers
          // filled in.
          if (metadata != null && metadata != PlaylistResult.empty()) {
            String lineSep = System.getProperty("line.separator");

            if (metadata.description().length() > 0) {
              trackInfoTitle = trackItem.title + lineSep + lineSep + metadata.description();
            }
            else {
              trackInfoTitle = trackItem.title;
            }
            StringBuilder extra = new StringBuilder();
            int status = metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            extra.append(getString(status));
            extra.append(lineSep);

            int currentListeners = metadata.currentListeners;
            int listenerLimit = metadata.listenerLimit;
            extra.append(getString(R.string.metadata_current_listeners, currentListeners, listenerLimit));
            extra.append(lineSep);

            int peakListeners = metadata.peakListeners;
            extra.append(getString(R.string.metadata_peak_listeners, peakListeners));
            extra.append(lineSep);

            int maxListeners = metadata.maxListeners;
            extra.append(getString(R.string.metadata_max_listeners, maxListeners));
            extra.append(lineSep);

            int bitrate = metadata.bitrate;
            extra.append(getString(R.string.metadata_bitrate, bitrate));

            shoutcast = extra.toString();
          } else {
            trackInfoTitle = trackItem.title;
            shoutcast = "";
          }

          // Artist, album and year are emptied so that onPrepareDialog hides their sections.
          trackInfoArtist  = "";
          trackInfoAlbum   = "";
          trackInfoYear    = "";
          trackInfoShoutcast = shoutcast;
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(trackItem.url);
        }
      });
    }
  }

  /**
   * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
   */
  private boolean isNewHtml(String url) {
    boolean newHtml = false;
    if (url != null) {
      if (!url.equals(lastBadHtml)) {
        newHtml = true;
      }
    }
    return newHtml;
  }

  /**
   * playing is true when the caller treats playback as running. Pause shows only if the service
   * also holds our playlist; otherwise play shows.
   */
  private void updatePlayPauseVisibility(boolean playing) {
    // Both conditions must hold: the caller's view of playback, and the service holding this
    // playlist.
    boolean isPlaying = playing && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Despite its name, this checks only that the service holds a playlist matching ours, whether
   * that playlist is playing, paused or stopped.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.currentPlaylist());
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs on every showDialog. For the info dialog it fills each section from the trackInfo
    // fields and hides a section's heading, line and text when the value is empty. For the
    // progress dialog it starts the metadata fetch.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            String titleText = trackInfoTitle;
            // An empty title shows the no-title string.
            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
              titleText = getString(R.string.track_has_no_title);
            }
            title.setText(titleText);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistBar = trackInfoView.findViewById(R.id.artist_line);
          TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistBar != null) {
              artistBar.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
              artist.setText(trackInfoArtist);
              artist.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistBar != null) {
              artistBar.setVisibility(View.GONE);
            }
            if (artist != null) {
              artist.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumBar = trackInfoView.findViewById(R.id.album_line);
          TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumBar != null) {
              albumBar.setVisibility(View.VISIBLE);
            }
            if (album != null) {
              album.setText(trackInfoAlbum);
              album.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumBar != null) {
              albumBar.setVisibility(View.GONE);
            }
            if (album != null) {
              album.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearBar = trackInfoView.findViewById(R.id.year_line);
          TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearBar != null) {
              yearBar.setVisibility(View.VISIBLE);
            }
            if (year != null) {
              year.setText(trackInfoYear);
              year.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearBar != null) {
              yearBar.setVisibility(View.GONE);
            }
            if (year != null) {
              year.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastData = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastBar != null) {
              shoutcastBar.setVisibility(View.VISIBLE);
            }
            if (shoutcastData != null) {
              shoutcastData.setText(trackInfoShoutcast);
              shoutcastData.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastBar != null) {
              shoutcastBar.setVisibility(View.GONE);
            }
            if (shoutcastData != null) {
              shoutcastData.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionBar = trackInfoView.findViewById(R.id.description_line);
          TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionBar != null) {
              descriptionBar.setVisibility(View.VISIBLE);
            }
            if (description != null) {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);

              // The saved scroll offset is applied in a post, so it runs after the description has
              // been laid out.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionBar != null) {
              descriptionBar.setVisibility(View.GONE);
            }
            if (description != null) {
              description.setVisibility(View.GONE);
            }
          }
        }
        break;
      }

      case DIALOG_GETTING_TRACK_INFO: {
        // Live streams fetch HTML metadata unless their URL equals lastBadHtml, in which case the
        // dialog opens at once without stream data. Asset tracks read their tags from an asset
        // file descriptor, and other tracks from their URL.
        AudioItem trackItem = pendingTrackItem;
        if (trackItem != null) {
          boolean isLive = trackItem.type.isLive();
          if (isLive) {
            boolean isNew = isNewHtml(trackItem.url);
            if (isNew) {
              pendingTrackItem = trackItem;
              TrackPlaylistListener callback = new TrackPlaylistListener(this, trackItem);
              HttpMetadataTask httpMetadataTask = new HttpMetadataTask(callback);
              trackTask = httpMetadataTask;
              String url = trackItem.url;
              httpMetadataTask.execute(new String[]{url});
            } else {
              showTrackInfo(trackItem, PlaylistResult.empty());
            }
          } else {
            pendingTrackItem = trackItem;
            MetadataCallback callback = new MetadataCallback(this, trackItem);
            if (trackItem.isAsset()) {
              AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
              trackTask = assetMetadataTask;
              try {
                AssetFileDescriptor afd;
                String url = trackItem.url;
                // After a rotation the playlist may still be loading; the asset is then looked for
                // by its URL alone.
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  afd = getAssets().openFd(folder + "/" + url);
                } else {
                  afd = getAssets().openFd(url);
                }
                assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                trackTask = null;
                pendingTrackItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new ShowTrackInfoRunnable(this, trackItem));
                }
              }
            } else {
              LocalMetadataTask localMetadataTask = new LocalMetadataTask(callback);
              trackTask = localMetadataTask;
              String url = trackItem.url;
              localMetadataTask.execute(new String[]{url});
            }
          }
        } else {
          // With no pending item, TrackInfoErrorRunnable is posted instead.
          if (mainHandler != null) {
            mainHandler.post(new TrackInfoErrorRunnable(this));
          }
        }
        break;
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // The info dialog inflates its view here and keeps it in trackInfoView for onPrepareDialog
        // and state saving; OK and cancel both clear showingTrackInfo.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
      }

      case DIALOG_GETTING_TRACK_INFO: {

        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
        // request builds and prepares a fresh one.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackTask != null) {
              trackTask.cancel(true);
              trackTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
      }

    }
    return super.onCreateDialog(id);
  }

  /**
   * Shows a spinner in the refresh item now, or sets refreshPending so that onCreateOptionsMenu
   * attaches it once the menu exists.
   */
  private void updateRefreshAction() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  /**
   * Saves the topmost fully visible row, or 0 when no row is fully visible. With a playlist it
   * also saves the playlist's playback state name and cursor, all in the activity's own
   * preferences.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // Remember what track is topmost in the visible list.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_POSITION, listIndex);

          if (playlist != null) {
            editor.putString(PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK, playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Does nothing until the current-time view has been looked up, since the blinker toggles only
   * that view.
   */
  private void stopTitleBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Background pass that reconciles the cache service's record for each playlist URL with the
   * files on disk and with what the player service is playing. It returns whether anything
   * changed, so the list can be redrawn.
   */
  final class CacheUpdateTask extends AsyncTask {
    Audio486569 activity;

    @Override
    protected final Object doInBackground(Object[] holder) {
      final Playlist playlist = activity.playlist;
      boolean update = false;
      // Needs both a playlist and a bound cache service; the network policy flags are read once
      // per pass.
      if (playlist != null && activity.audioCacheService != null) {
        boolean allowCache = NetworkPolicy.keepCached();
        boolean allowDownload = NetworkPolicy.canDownload();

        if (activity.audioService != null) {
          Playlist nowPlaying = activity.audioService.currentPlaylist();
          final boolean isServicePlaylist = activity.playlist.matches(nowPlaying);
          // An empty item stands for the current track when the service plays another playlist, so
          // no row counts as playing.
          AudioItem currentTrack = isServicePlaylist ? activity.audioService.currentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          // isCancelled is checked on each item, so a cancel ends the pass early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean playingTrack = item.isSameTrack(currentTrack);
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem info = activity.audioCacheService.getCacheItem(url);
                // A record marked used loses the mark when its file is gone or cached copies
                // aren't allowed. A downloaded record not yet marked used becomes used when its
                // file exists, and otherwise drops back to NONE. Example: DOWNLOADED, file
                // present, caching allowed: setUsed true and update true.
                if (info.used) {
                  boolean cachedFileExists = allowCache
                      && activity.audioCacheService != null
                      && info.fileName != null
                      && info.fileName.length() > 0
                      && new File(activity.audioCacheService.getFilePath(info.fileName)).exists();
                  if (!cachedFileExists) {
                    activity.audioCacheService.setUsed(url, false);
                    update = true;
                  }
                } else {
                  boolean isDownloaded = info.state == CacheItem.CacheState.DOWNLOADED;
                  if (isDownloaded) {
                    boolean cachedFileExists = allowCache
                        && activity.audioCacheService != null
                        && info.fileName != null
                        && info.fileName.length() > 0
                        && new File(activity.audioCacheService.getFilePath(info.fileName)).exists();
                    if (cachedFileExists) {
                      activity.audioCacheService.setUsed(url, true);
                    } else {
                      activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                    }
                    update = true;
                  }
                }
                CacheItem.CacheState cacheState = info.state;
                // QUEUED downloads are enqueued again when downloading is allowed. A PLAYING or
                // STREAMING mark on a row that isn't the service's current track becomes STOPPED.
                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  final boolean isDownloadable = item.isDownloadable() && !item.type.isLive();
                  if (isDownloadable) {
                    activity.audioCacheService.enqueueDownload(item.url);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!isServicePlaylist || !playingTrack) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    update = true;
                  }
                }
              }
              // The current track is marked STREAMING or PLAYING while the service plays, and
              // PAUSED while it is paused.
              if (isServicePlaylist && playingTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  update = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  update = true;
                }
              }
            }
          }
        } else {
          // Without a player service, only the file checks run.
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem info = activity.audioCacheService.getCacheItem(url);
                if (info.used) {
                  boolean cachedFileExists = allowCache
                      && activity.audioCacheService != null
                      && info.fileName != null
                      && info.fileName.length() > 0
                      && new File(activity.audioCacheService.getFilePath(info.fileName)).exists();
                  if (!cachedFileExists) {
                    activity.audioCacheService.setUsed(url, false);
                    update = true;
                  }
                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cachedFileExists = allowCache
                      && activity.audioCacheService != null
                      && info.fileName != null
                      && info.fileName.length() > 0
                      && new File(activity.audioCacheService.getFilePath(info.fileName)).exists();
                  if (cachedFileExists) {
                    activity.audioCacheService.setUsed(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  update = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(update);
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Redraws the list only when the task was not cancelled, something changed and the list
      // still exists.
      final Boolean update = (Boolean)result;
      if (!isCancelled() && update && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

}
