/*
 * IntentService that loads, expands and saves a Playlist on its worker thread and keeps the result
 * in the static currentPlaylist. Each step records a PlaylistStatus both in the status field and
 * under "STATUS" in private SharedPreferences, so getStatus and the isXxx helpers can read it from
 * any context. Results go out as local broadcasts whose actions begin with getPrefix(). Errors and
 * cancellations go through broadcastError, which attaches the current status. CANCEL is acted on
 * in onStartCommand, on the main thread, so it can flag the running loader or builder while
 * onHandleIntent is still busy.
 */
package com.qualavio.forlifeg.berenk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.qualavio.forlifeg.berenk.Playlist.PlaylistBuilder;
import com.qualavio.forlifeg.berenk.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

// *****  Audio486559_PlaylistManager  *****

public class Audio486559_PlaylistManager extends IntentService {
	// - Constructors
	public Audio486559_PlaylistManager() {
		// Names the worker thread.
		super("Audio486559_PlaylistManager");
		// Only the field starts as UNKNOWN. Preferences change only through setStatus.
		this.status = PlaylistStatus.UNKNOWN;
	}

	// - Public static methods
	public static String getPrefix() {
		// Actions and broadcasts append to this prefix. The preference file name is the prefix
		// without its trailing dot.
		return "com.qualavio.forlifeg.berenk.Audio486559.PlaylistManager.";
	}

	// - Construct a load intent
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio486559_PlaylistManager.class);
		intent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
		intent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// - Get the current playlist
	static Playlist getCurrentPlaylist() {
		return Audio486559_PlaylistManager.currentPlaylist;
	}

	// - Set the current playlist
	static void setCurrentPlaylist(final Playlist playlist) {
		// Static, so the playlist outlives a single service instance within the process.
		Audio486559_PlaylistManager.currentPlaylist = playlist;
	}

	// - Determine playlist status based on shared preferences
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must match the file name used in setStatus.
		final SharedPreferences pl_prefs = context.getSharedPreferences(Audio486559_PlaylistManager.getPrefix().substring(0, Audio486559_PlaylistManager.getPrefix().length()-1), Context.MODE_PRIVATE);
		if ((pl_prefs != null) && pl_prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(pl_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	// - Is the playlist loading or expanding?
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	// - Is the playlist saving or expanding?
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	// - Is the playlist expanding?
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	// - Android Service overrides
	// - Create the service object
	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent and broadcastError send through this, so it must be set before any intent
		// is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Loads and builds are cancelled through their
		// state.
		if ((store != null) && (status != PlaylistStatus.SAVING)) {
			if (store.isLoading() || store.isSaving()) {
				store.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	// - Start the service
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// - Handle an action request
			String action = intent.getAction();

			// - Cancel
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// super queues every intent, CANCEL included. On the worker thread, CANCEL reaches an
		// empty branch.
		return super.onStartCommand(intent, flags, startId);
	}

	// - Handle an intent in a worker thread (runs asynchronously)
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			// - Handle an action request
			String action = intent.getAction();

			// - Load
			if ((getPrefix() + "action.LOAD").equals(action)) {
				// Recorded before any work, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				// One day applies only when the extra is absent; createLoadIntent always sends 0.
				long max_age = android.text.format.DateUtils.DAY_IN_MILLIS;
				String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME");
				max_age = intent.getLongExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age);
					// If loading was cancelled, send an error broadcast instead of a result
					if (cancelled || ((store != null) && store.isCancelled()) || ((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Send a message showing the loading has been cancelled.
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// - Send a loaded broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// - Send an error broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING, so receivers can tell these cases apart.
						broadcast.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Send a message showing the loading has an error.
					broadcastError(filename, null);
				}
			}
			// - Expand
			else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The local shadows the static field. The expansion starts from the playlist
				// current at this moment.
				Playlist currentPlaylist = Audio486559_PlaylistManager.currentPlaylist;
				Playlist playlist = null;
				boolean save_after = false;
				String playlist_id = "";
				if (currentPlaylist != null) {
					playlist_id = currentPlaylist.id;
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist, such as the default 0. Callers must therefore supply all four array
					// ids.
					int files_res_id = intent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.TITLES_RES_ID", 0);
					int dscrs_res_id = intent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int types_res_id = intent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME");
					// An absent filename gives null here, which passes this test. savePlaylist
					// later rejects it with ERROR_SAVING.
					save_after = !"".equals(filename) && intent.getBooleanExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// cancelled is set by a CANCEL received earlier, because nothing here resets
					// it.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send a message showing the expansion has been cancelled.
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Instantiate an expander
							builder = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (builder != null) {
								// Load the strings
								final String[] files = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(dscrs_res_id);
								final String[] track_types = resources.getStringArray(types_res_id);
								// Copy the descriptive fields
								builder.description = currentPlaylist.description;
								builder.author = currentPlaylist.author;
								builder.category = currentPlaylist.category;
								builder.artwork = currentPlaylist.artwork;

								// Perform the expansion
								playlist = builder.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Send a message showing the expansion has an error.
					broadcastError(null, null);
					return;
				}

				// If the builder was cancelled, send an error broadcast instead of a result
				if ((builder != null) && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Send a message showing the expansion has been cancelled.
					broadcastError(null, playlist_id);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notify the audio service
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						// - Send a playlist-expanded broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio486559_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// - Should the resulting playlist be saved?
					if (save_after) {
						// Save the expanded playlist to the file
						savePlaylist(playlist, intent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME"));
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Send a message showing the expansion has an error.
					broadcastError(null, playlist_id);
				}
			}
			// - Save
			else if ((getPrefix() + "action.SAVE").equals(action)) {
				// Saves the static currentPlaylist, whatever it holds at this point.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME"));
			}
			// - Cancel
			else if ((getPrefix() + "action.CANCEL").equals(action)) {}
		}
	}

	// - Other private methods
	// - Load
	private Playlist loadPlaylist(final String filename, final long max_age) {
		// Returns null unless the status ends as FRESH.
		Playlist result = null;
		// A new loader is made for each load and kept in the field so CANCEL and onDestroy can
		// reach it.
		store = new PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// started.
				long current_time = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled load is reported by the caller; a failed one is an ERROR_LOADING.
				if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!store.isCancelled()) {
					if (max_age <= 0) {
						result = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						// Example: a timestamp two hours old with a one-day max age is FRESH. A
						// timestamp in the future gives a negative age and is STALE.
						long actual_age = current_time - store.timestamp;
						if ((actual_age >= 0) && (actual_age <= max_age)) {
							result = store.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			}
			catch(FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	// - Save
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A missing playlist, or a null or empty filename, is reported as an error without
		// touching storage.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Send a message showing the saving has an error.
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this loader uncancelled.
			store = new PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// - Send a playlist-saved broadcast
					Intent broadcast = new Intent();
					broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// Send a message showing the saving has an error.
					broadcastError(filename, null);
				}
			}
		}
	}

	// - Set the service status
	private void setStatus(final PlaylistStatus new_status) {
		status = new_status;
		final SharedPreferences pl_prefs = getSharedPreferences(Audio486559_PlaylistManager.getPrefix().substring(0, Audio486559_PlaylistManager.getPrefix().length()-1), Context.MODE_PRIVATE);
		if (pl_prefs != null) {
			final SharedPreferences.Editor editor = pl_prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", new_status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the status before calling it. The filename and id
	 * extras are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcast.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	// - Member variables
	private volatile PlaylistStatus status;
	/**
	 * Holds the most recent loader, whether it was used for loading or saving.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistBuilder builder;
	/**
	 * Set only by CANCEL and never cleared in this instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private static Playlist currentPlaylist;
}
