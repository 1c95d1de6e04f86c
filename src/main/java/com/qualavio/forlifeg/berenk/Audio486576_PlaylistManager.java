package com.qualavio.forlifeg.berenk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving a {@link Playlist} on a background thread. The currently loaded playlist object
 * can be retrieved by calling {@link #getCurrentPlaylist()}.
 *
 * A loaded playlist can then be expanded by starting this service again with the expand action. This fills in the track files, titles, descriptions and
 * types from resource arrays, then saves the expanded playlist to a file, if requested.
 */

public class Audio486576_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent matches these action strings with equals, so an intent does work only if it
	 * carries exactly one of these values.
	 */
	private static final String ACTION_LOAD = "com.qualavio.forlifeg.berenk.Audio486576.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.qualavio.forlifeg.berenk.Audio486576.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.qualavio.forlifeg.berenk.Audio486576.PlaylistManager.action.SAVE";
	private static final String PACKAGE_PREFIX = "com.qualavio.forlifeg.berenk.Audio486576.";
	/**
	 * The action string used to construct some actions for use with this service.
	 */
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";
	/**
	 * The string used to construct the extras for use with this service.
	 */
	private static final String EXTRA_PREFIX = "com.qualavio.forlifeg.berenk.PlaylistManager.";
	/**
	 * The name of the shared preferences in which the status of this service is kept.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCE = "com.qualavio.forlifeg.berenk.Audio486576.PlaylistManager";
	/**
	 * The key of the status in the shared preferences.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * Cancel intents are acted on in onStartCommand on the main thread, so they can flag a job
	 * that onHandleIntent is still running on the worker thread.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcast action sent when the playlist has been loaded from disk.
	 *
	 * @see #loadPlaylist(String, long)
	 */
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action sent when the playlist could not be loaded from disk.
	 *
	 * @see #loadPlaylist(String, long)
	 */
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action sent when the playlist has been saved to disk.
	 *
	 * @see #savePlaylist(Playlist, String)
	 */
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action sent when the playlist has been expanded from another playlist.
	 */
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action sent when an error occurs.
	 */
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * The maximum age in milliseconds of the playlist cache file before it is considered stale.
	 */
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * The ID of the playlist that was loaded or expanded.
	 */
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * The name of the playlist cache file on disk.
	 */
	private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * The resource ID of the array of playlist track files.
	 */
	private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/**
	 * The resource ID of the array of playlist track titles.
	 */
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/**
	 * The resource ID of the array of playlist track descriptions.
	 */
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * The resource ID of the array of playlist track types.
	 */
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Whether the expanded playlist should be saved to the given file after expanding.
	 */
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * If there is an error with the service, this will return the status code.
	 *
	 * @see PlaylistStatus
	 */
	private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * The playlist object which is created by parsing the playlist cache file on disk, or by expanding another playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The object used to load the playlist from, or save it to, the playlist cache file on disk.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * The object used to expand the playlist by filling in the files, titles, descriptions and types of its tracks.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * setStatus mirrors this into shared preferences, so other components read the status through
	 * getStatus rather than this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * onStartCommand sets this and the worker thread reads it. It is never reset, so once set it
	 * stays true for the life of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates the service.
	 */

	public Audio486576_PlaylistManager() {
		// IntentService handles intents one at a time in arrival order, so a save queued after an
		// expand sees the expanded playlist.
		super("Audio486576_PlaylistManager");
	}

	/**
	 * Create an {@link Intent} for calling the {@link Audio486576_PlaylistManager} service with the {@link #ACTION_LOAD} action to load the playlist from the
	 * cache file on disk.
	 *
	 * @param context        the {@link Context} in which this method is called (usually <code>"this"</code> when called within an {@link android.app.Activity}
	 *                       or <code>"getApplicationContext()"</code> when called within an {@link IntentService} )
	 * @param filename       the name of the file in which the playlist is saved
	 * @return the created {@link Intent}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio486576_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
		// cache file of any age. The one-day default applies only when the extra is absent.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist cache file if it is not older than <var>maxAgeMilliSecs</var>. Otherwise the playlist is stale.
	 *
	 * @param filename       the name of the playlist cache file on disk
	 * @param maxAgeMillisecs if greater than zero and the file was modified more long ago than this (e. g. 2000 = 2 seconds), it is stale and will not be loaded
	 * @return the playlist object, unless something goes wrong
	 * @see #broadcastError(String, String)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus status;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured against when the load
				// started.
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null; the caller reports a cancel, and a failure
				// is an ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long timeMillisecsFileLastModified = playlistLoader.timestamp;
				// For example, a load started at 10,000 ms on a file modified at 7,000 ms gives an
				// age of 3,000, which is stale when the max age is 2,000. A negative age, from a
				// file time in the future, also counts as stale.
				long oldnessMillisecs = currentTimeMillisecs - timeMillisecsFileLastModified;

				if (maxAgeMillisecs > 0L && (oldnessMillisecs < 0L || oldnessMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fnf) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Only the catch blocks reach this line, because every path through the try returns.
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Retrieves the status of this service from {@link #setStatus(PlaylistStatus)}.
	 *
	 * @param context the {@link Context} (usually <code>this</code> for activities or <code>getApplicationContext()</code> for services)
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE, MODE_PRIVATE);
		// With no stored value the status is UNKNOWN. valueOf throws IllegalArgumentException if
		// the stored name matches no PlaylistStatus constant.
		if (settings != null && settings.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the specified file
	 *
	 * @param playlist the {@link Playlist} to save
	 * @param filename the name of the playlist cache file on disk
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A missing playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FILENAME, filename);
			// PLAYLIST_SAVED goes out only after save returns without an IOException and the
			// status is already SAVED.
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Records that the service is loading, expanding, saving, saved, or has an error so that other activities can check this.
	 *
	 * @param status the current status
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a receiver that calls getStatus after a following
		// broadcast sees this value.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(PREFERENCE_STATUS, status.name());
				settingsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the field as it is now, so setStatus must run before this method for
		// the broadcast to name the failure.
		intent.putExtra(STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Retrieves the {@link Playlist} last loaded or expanded
	 *
	 * @return the current playlist, or null if not loaded yet
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared across instances and outlives the service. It stays null until a
		// load or expand succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they return the last status written even when
	 * the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled. Its broadcasts stay within this app's process.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * If this service is destroyed while not saving the cache file, then stop any loading that is going on.
		 */
		if (status != PlaylistStatus.SAVING) {
			// While the status is SAVING the loader is not cancelled, so a save in progress
			// carries on.
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		/*
		 * Stop any expanding that is going on.
		 */
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				/*
				 * Set the default maximum age of the cache file to one day if it is not specified in the intent.
				 */
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// An absent or empty filename ends the request with ERROR_LOADING before any file
				// access.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// check for cancellation
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// Cancellation takes precedence over the load result, so a cancelled request
					// reports CANCELLED_LOADING even if a playlist was read.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the field that loadPlaylist set, so it names the reason, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(STATUS, status.name());
					notLoadedIntent.putExtra(FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast, so a receiver that
						// calls getCurrentPlaylist gets it.
						currentPlaylist = playlist;
						loadedIntent.putExtra(FILENAME, filename);
						loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works from the playlist already loaded. With none loaded, the request
				// ends with ERROR_EXPANDING and carries no filename or ID.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistID = sourcePlaylist.id;
					// A missing resource ID reads as 0, and getStringArray rejects 0 with
					// Resources.NotFoundException, which is not caught here.
					final int filesResID = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// Saving needs the flag and a filename other than the empty string. A null
					// filename passes this test, and savePlaylist rejects it later.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// check for cancellation before expanding
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.artwork = sourcePlaylist.artwork;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.category = sourcePlaylist.category;
								// Descriptive fields are copied from the source playlist, so only
								// the tracks come from the resource arrays.
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// check for cancellation after expanding
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// This check runs after build, so a cancel that arrives during expanding
						// discards the result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and the save, so both see it.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);

						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and it reports ERROR_SAVING when no playlist is
				// loaded yet.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// These flags are how the busy worker thread learns of the cancel. stopSelf leads
				// to onDestroy, which cancels any remaining work again.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
