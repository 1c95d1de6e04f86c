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
 * Runs each intent one at a time on a worker thread. The status is also written to shared
 * preferences, so the getStoredStatus helpers can read it without an instance of this service.
 */
public class Audio486582_PlaylistManager extends IntentService {

	/*
	 * Constants
	 */
	public static final String PLAYLIST_MANAGER_PREFS_NAME = "com.qualavio.forlifeg.berenk.Audio486582.PlaylistManager";
	public static final String STATUS_PREF_NAME = "STATUS";
	public static final String ACTION_LOAD_PLAYLIST = "com.qualavio.forlifeg.berenk.Audio486582.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.qualavio.forlifeg.berenk.Audio486582.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.qualavio.forlifeg.berenk.Audio486582.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = "com.qualavio.forlifeg.berenk.Audio486582.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.qualavio.forlifeg.berenk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.qualavio.forlifeg.berenk.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualavio.forlifeg.berenk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualavio.forlifeg.berenk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.qualavio.forlifeg.berenk.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Controls saving after expanding. (Applies only when {@value #ACTION_EXPAND_PLAYLIST} is specified as {@link Intent}
	 * action.) Defaults to <code>false</code>.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualavio.forlifeg.berenk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_PLAYLIST_LOADED = "com.qualavio.forlifeg.berenk.Audio486582.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.qualavio.forlifeg.berenk.Audio486582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.qualavio.forlifeg.berenk.Audio486582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.qualavio.forlifeg.berenk.Audio486582.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.qualavio.forlifeg.berenk.Audio486582.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.qualavio.forlifeg.berenk.PlaylistManager.extra.STATUS";

	/**
	 * Handler for loading and saving operations
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Handler for expanding operations. The playlist is expanded after being loaded.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set by onStartCommand on the main thread while the worker thread reads it, hence volatile.
	 * It is never reset, so once a cancel arrives, every later load or expand handled by this
	 * instance reports cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * broadcastError and the NOT_LOADED broadcast read this field, so setStatus must be called
	 * before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The manager keeps a static reference to the current playlist, which is the target of further expand and save
	 * operations.
	 */
	private static Playlist currentPlaylist;

	/**
	 * When loading/expanding has finished, this manager sends local-broadcast via this LocalBroadcastManager instance, so that
	 * any BroadcastReceiver can get the result.
	 * <p>
	 * The instance is obtained in the onCreate method via {@link LocalBroadcastManager#getInstance(Context)}.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Obtains the status of the playlist manager from shared preferences; returns {@link PlaylistStatus#UNKNOWN} if a stored
	 * status can not be found.
	 * <p>
	 * The status is stored in the shared preferences whenever it changes.
	 * 
	 * @param contextWrapper
	 *            Context wrapper that can give access to the required shared preferences
	 * @return The PlaylistManager state (whether it finished loading, saving, etc..) or {@link PlaylistStatus#UNKNOWN} if the
	 *         state is not currently known.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN when the preferences or the STATUS key are absent.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/* Get shared preferences */
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_PREF_NAME)) {
				String statusName = preferences.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
				// A stored name that is not a PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Returns whether the PlaylistManager is currently expanding a playlist.
	 * 
	 * @param contextWrapper
	 *            Context wrapper that can give access to the required shared preferences
	 * @return <code>True</code> if an expanding operation is in progress, otherwise <code>false</code>
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the PlaylistManager is currently loading or expanding a playlist.
	 * 
	 * @param contextWrapper
	 *            Context wrapper that can give access to the required shared preferences
	 * @return <code>True</code> if the PlaylistManager is loading or expanding a playlist, otherwise <code>false</code> .
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentValue = getStoredStatus(contextWrapper);
		return ((currentValue == PlaylistStatus.LOADING) || (currentValue == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns whether the PlaylistManager is currently saving or expanding a playlist.
	 * 
	 * @param contextWrapper
	 *            Context wrapper that can give access to the required shared preferences
	 * @return <code>True</code> if the PlaylistManager is saving or expanding a playlist, otherwise <code>false</code> .
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentValue = getStoredStatus(contextWrapper);
		return ((currentValue == PlaylistStatus.SAVING) || (currentValue == PlaylistStatus.EXPANDING));
	}

	/**
	 * Gets the name of the shared preferences, followed by a dot.
	 * 
	 * @return The name of the shared preferences with a trailing dot
	 */
	public static String getPrefsName() {
		// For example, "a.b" becomes "a.b.".
		return PLAYLIST_MANAGER_PREFS_NAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the playlist that the manager keeps in its static property. The new current playlist is the target of any further
	 * expansion or saving operation.
	 * 
	 * @param playlist
	 *            The new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// This field is static, so it outlives any one service instance and is shared by every
		// caller in the process.
		currentPlaylist = playlist;
	}

	public Audio486582_PlaylistManager() {
		super("Audio486582_PlaylistManager");
	}

	/**
	 * Builds an appropriate Intent for the playlist loading action.
	 * 
	 * @param context
	 *            The application context
	 * @param filename
	 *            The playlist filename
	 * @return The appropriate Intent
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio486582_PlaylistManager.class);

		/* A max age of 0 disables the age check */
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 here disables the age check. Without this extra, onHandleIntent falls back to
		// a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename
	 *            Name of the playlist file
	 * @param maxAge
	 *            Max allowed file age (in millisecs; zero or negative values disable this check). Loading will only happen if
	 *            the file's age is non-negative and &le; maxAge.
	 * @return The loaded playlist, or <code>null</code> if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		/* Load the playlist */
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (loader != null) {
			try {
				// The current time is taken before the file is opened, so the age is measured from
				// when loading began.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// Check for cancelled operation
				if (!loader.isCancelled() && !loader.isFailed()) {

					/* The load operation has not been cancelled or failed */
					long fileAge = now - loader.timestamp;

					/* Check playlist age if required */
					if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
						/* The playlist is either fresh or we don't care of its age */
						playlist = loader.getPlaylist(this);

						/* Finished loading, notify the audio service */
						setStatus(PlaylistStatus.FRESH);
						// The audio service is notified before onHandleIntent sends
						// ACTION_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						/* The playlist is stale */
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					/* The file is not a saved playlist */
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				/* The file was not found */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				/* There was an IO error in the file */
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the currently loaded playlist to a file.
	 * 
	 * @param playlist
	 *            The playlist object to store
	 * @param filename
	 *            Path to the file in which to store the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty filename or a null playlist skips saving and falls through to
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

			/* Save the playlist file */
			setStatus(PlaylistStatus.SAVING);

			// Replaces the field so that cancel and onDestroy act on the saving loader. onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				/* Broadcast the results of the saving operation */
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps the error path below for invalid input and IOException
				// only.
				return;

			} catch (IOException e) {
				/* There was an IO error in the file */
				e.printStackTrace();
			}
		}

		/* Invalid playlist or filename, or saving failed: notify caller about the error */
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here; broadcastError then leaves EXTRA_FILENAME out.
		broadcastError(filename, null);
	}

	/**
	 * Stores the specified status as the current status of the PlaylistManager, both in memory and in shared preferences.
	 * 
	 * @param newStatus
	 *            This will be stored as the current status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		/* Cache the current status */
		this.status = newStatus;

		/* Get shared preferences */
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			/* Edit shared preferences */
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				/* Store the status */
				prefsEditor.putString(STATUS_PREF_NAME, newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows and getStoredStatus can see it.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current status together with a filename and/or a playlist id via a local-broadcast {@link Intent}.
	 * 
	 * @param filename
	 *            Relevant filename (e.g. name of a loaded or saved file). If this value is present, it will be added as
	 *            value for the key {@value #EXTRA_FILENAME}.
	 * @param playlistId
	 *            Playlist Id. If this value is present, it will be added as value for the key {@value #EXTRA_PLAYLIST_ID}.
	 */
	private void broadcastError(String filename, String playlistId) {

		/* Broadcast the status of the failed or cancelled operation */
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was last set, so callers set the failure status first.
		intent.putExtra(EXTRA_STATUS, status.name());

		/* Add filename/Id if applicable */
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		/* Our instance of local-broadcast staff is app-wide */
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* onDestroy may be called before this service has finished its job */
		if ((status != PlaylistStatus.SAVING)) {
			/* If in the middle of a loading operation, abandon */
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		/* If in the middle of an expansion operation, abandon */
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				/* Read all the required parameters from the intent and load the playlist; max age defaults to one day */
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day limit applies only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was returned.
					if (cancelled == true || ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						/* The loading operation was cancelled */
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						/* Broadcast the results of the loading operation */
						broadcastError(filename, null);
					} else if (playlist != null && playlist != null) {
						/* Cache the playlist locally */
						currentPlaylist = playlist;

						/* Broadcast the results of the loading operation */
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					} else {
						/* The playlist was not loaded (not found, stale or failed) */

						/* Broadcast the results of the loading operation */
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, such as NOT_FOUND, STALE
						// or ERROR_LOADING.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}

				} else {
					/* Invalid filename */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				Resources resources;

				/*
				 * Expand (and optionally save) the current playlist; the lists to expand are resource string arrays whose ids
				 * are given in the intent.
				 */
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// All four resource ids are needed. A missing extra gives id 0, and
					// getStringArray throws Resources.NotFoundException for it, which this method
					// does not catch.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so saving is still attempted and ends in
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if ((cancelled == true)) {
						/* The expanding operation was cancelled */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if ((sourcePlaylist != null) && ((resources = getResources()) != null)) {
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

						if (expander != null) {
							/* Get inner data from all lists */
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);

							/* Expand the files into the destination lists */
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.category = sourcePlaylist.category;
							expander.artwork = sourcePlaylist.artwork;
							playlist = expander.expand(files, titles, descriptions, types).build();
						}
					}

					// A cancel that arrives during expand is seen here, after expand returns.
					if ((expander != null) && (expander.isCancelled())) {
						/* The expanding operation was cancelled */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						/* Finished expanding files, notify the audio service */
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							/* Cache the expanded playlist and broadcast the results of the expanding operation */
							currentPlaylist = playlist;
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}

						// Saving replaces EXPANDED with SAVING and then with SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							/* Save expanded tracks playlist (if applicable) */
							savePlaylist(playlist, filename);
						}
					} else {
						/* The operation failed to expand the playlist */
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					/* The operation failed to obtain the current playlist */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				/* Save the playlist file */
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				/* Cancelling is handled in onStartCommand */
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			/* Cancel the load or expand operations */
			if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, which leads to onDestroy cancelling any remaining loader or
				// expander work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
