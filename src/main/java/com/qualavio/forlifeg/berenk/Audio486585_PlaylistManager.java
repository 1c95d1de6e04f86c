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
 * IntentService runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach a job that is already running.
 */
public class Audio486585_PlaylistManager extends IntentService {
	/**
	 * The status of the playlist manager.  Since this service is running concurrently with the main app
	 * and with the AudioService, the status is also stored in the shared preferences.  The status is updated
	 * each time the Audio486585_PlaylistManager service changes the status, and consequently each Activity
	 * can poll this status inside of its onResume() to detect any changes that have occurred while it was
	 * not running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Only ever set to true in this class, by CANCEL.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives this service instance. EXPAND and SAVE read it; a successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an intent that can be used to invoke the LOAD action on the Audio486585_PlaylistManager service.
	 * The maximum age is set to 0, so the playlist is loaded regardless of its age.
	 * @param context The context used to create the intent.
	 * @param filename The name of the file where the playlist is to be loaded.
	 * @return A new Intent that can be used to invoke the LOAD function on the the Audio486585_PlaylistManager service.
	 */
    static Intent createLoadIntent(Context context, String filename) {
        // This action string must match the one compared in onHandleIntent.
        Intent ret = new Intent("com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager.action.LOAD", null, context,
                Audio486585_PlaylistManager.class);
        ret.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
        // 0 turns off the age check in loadPlaylist. An intent without this extra defaults to one
        // day instead.
        ret.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return ret;
    }
    
	public Audio486585_PlaylistManager() {
		super("Audio486585_PlaylistManager");
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read. On
	 * success the playlist goes to AudioService before the caller broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader!= null) {
			try {
				// Taken before load(), so time spent loading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if(loader.isCancelled()) {
					// The user canceled the loading
					return null;
				} else if(loader.isFailed()) {
					// There was an error when loading the playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				} else {
					long playlistAge = now - loader.timestamp;
					// Checked only when maxAgeMilliseconds > 0. A negative age (a timestamp after
					// now) also counts as stale. Example: a limit of 86,400,000 with a file saved
					// 25 hours ago gives an age of 90,000,000, so STALE.
					if(maxAgeMilliseconds > 0 && (playlistAge <0 || playlistAge > maxAgeMilliseconds)) {
						// The playlist is 'stale'.  Don't load it.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.getPlaylist(this);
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
	 * A null playlist, or a null or empty filename, skips the save and ends as ERROR_SAVING with
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist!= null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	        	
	        	// Send an intent to all registered clients indicating that the playlist has been saved.
				Intent replyIntent = new Intent();
	        	replyIntent.setAction("com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        	replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	replyIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
	        	localBroadcastManager.sendBroadcast(replyIntent);
	        	// Returning here skips the error status and broadcast below.
	        	return;
	        	
			} catch (IOException e) {
				// Indicate an error.
				e.printStackTrace();
			}	
		}
		
		// Reached for invalid arguments and for an IOException thrown by save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The STATUS extra reads the current status, so setStatus must run before this. FILENAME and
	 * PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send an intent to all registered clients indicating that the operation failed.
		// Include the current status.
		Intent replyIntent = new Intent();
		replyIntent.setAction("com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager.broadcast.ERROR");
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			replyIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			replyIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(replyIntent);
	}
	
	/**
	 * commit() writes synchronously, so an Activity polling in onResume sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPreferences = getSharedPreferences("com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException for a
	 * stored name that matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return The prefix shared by the actions and broadcasts of this service.
	 */
	public static String getPrefix() {
		return "com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast. onHandleIntent only runs after onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}

	@Override
	public void onDestroy() {
    	// A save in progress is left to finish. A load or expansion is cancelled.
    	if(status != PlaylistStatus.SAVING) {
    		if(loader != null && (loader.isLoading() || loader.isSaving())) {
    			// Set the load state to CANCELLED
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    	}
    	if(expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
    		final String action = intent.getAction();
    		// Handled here because the worker thread is busy with the current job and would only
    		// see CANCEL after that job ends.
    		if("com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager.action.CANCEL".equals(action)) {
    			// Indicate the the task should be cancelled
    			cancelled = true;
    			if(loader != null) {
    				// Set the load state to CANCELLED
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if(expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}    		
    	}
		// super still queues CANCEL for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
    		final String action = intent.getAction();
    		if("com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager.action.LOAD".equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
        	
    			final String filename = intent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME");
    			// Without this extra, a playlist older than one day is reported as STALE.
    			final long maxAgeMilliSecs = intent.getLongExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.MAX_AGE_MILLISECS",
    					DateUtils.DAY_IN_MILLIS);
    			if(filename == null || "".equals(filename)) {
    				// Indicate an error.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    	        	broadcastError(filename, null);
    			} else {    				
    				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
    				// Checked before the null test, so a cancelled load reports CANCELLED_LOADING
    				// rather than PLAYLIST_NOT_LOADED.
    				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    					return;
    				}
    				if (playlist != null) {
    					if(playlist != null) {
    						// Send an intent to all registered clients indicating that the playlist has been loaded.
    						Intent replyIntent = new Intent();
    						replyIntent.setAction("com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager.broadcast.PLAYLIST_LOADED");
    						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// Set before the broadcast so receivers calling getCurrentPlaylist get
    						// the new playlist.
    						currentPlaylist = playlist;
    						replyIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
    						replyIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    						localBroadcastManager.sendBroadcast(replyIntent);
    					}
    				} else {
    					// Send an intent to all registered clients indicating that the playlist could not be loaded.
    					Intent replyIntent = new Intent();
    					replyIntent.setAction("com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// STATUS carries the reason loadPlaylist recorded, such as STALE or
    					// NOT_FOUND.
    					replyIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.STATUS", status.name());
    					replyIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME", filename);
    					localBroadcastManager.sendBroadcast(replyIntent);
    				}
    			}
    		} else if("com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist newPlaylist = null;
    			final Playlist playlist = getCurrentPlaylist();
    			if(playlist == null) {
					// Indicate an error.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			} else {
    				final String playlistId = playlist.id;
    				// Missing extras default to 0, which is not a valid resource id for
    				// getStringArray, so callers must supply all four arrays.
    				final int filesResId = intent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILES_RES_ID", 0);
    				final int titlesResId = intent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.TITLES_RES_ID", 0);
    				final int descriptionsResId = intent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    				final int trackTypesResId = intent.getIntExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    				boolean saveAfterExpanding = false;
    				final String saveFilename = intent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME");
    				// An empty filename disables saving after expansion, whatever the flag says.
    				if(!"".equals(saveFilename)) {
    					saveAfterExpanding = intent.getBooleanExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    				}
    				
    				// A CANCEL that arrives before expansion starts skips it entirely.
    				if(cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null,  playlist.id);						
    					return;
    				} else {
    					// Expand the remaining playlist file
    					if(playlist!=null) {
    						final Resources res = this.getResources();
    						if(res != null) {
    							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
    							if(expander != null) {
    								final String[] files = res.getStringArray(filesResId);
    								final String[] titles = res.getStringArray(titlesResId);
    								final String[] descriptions = res.getStringArray(descriptionsResId);
    								final String[] trackTypes = res.getStringArray(trackTypesResId);
    								
    								expander.description = playlist.description;
    								expander.author = playlist.author;
    								expander.category = playlist.category;
    								expander.artwork = playlist.artwork;
    								
    								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
    							}
    						}
    					}
    				}

    				// Cancellation takes precedence even when expand returned a playlist.
    				if(expander != null && expander.isCancelled()) {
    					// The user canceled the playlist expansion.
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    					return;
    				} else if (newPlaylist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					// Send an intent to all registered clients indicating that the playlist has been expanded.
    					// Don't include the playlist, because that might be unnecessarily large.
    					AudioService.onPlaylistExpanded(newPlaylist);

    					if(newPlaylist != null) {
    						Intent replyIntent = new Intent();
    						replyIntent.setAction("com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						currentPlaylist = newPlaylist;
    						replyIntent.putExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
    						localBroadcastManager.sendBroadcast(replyIntent);
    					}
    					
    					// Runs after the EXPANDED broadcast, so status moves from EXPANDED to
    					// SAVING, then to SAVED or ERROR_SAVING.
    					if(saveAfterExpanding) {
    						// Save the expanded playlist
    						savePlaylist(newPlaylist, saveFilename);
    					}

    				} else {
    					// Indicate an error.
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
    				}
    			}
    		} else if("com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager.action.SAVE".equals(action)) {
    			setStatus(PlaylistStatus.SAVING);

    			// With no current playlist or no filename, this ends as ERROR_SAVING with an error
    			// broadcast.
    			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.qualavio.forlifeg.berenk.PlaylistManager.extra.FILENAME"));

    		} else if("com.qualavio.forlifeg.berenk.Audio486585.PlaylistManager.action.CANCEL".equals(action)) {
    			// Cancellation is handled in onStartCommand.
    		}
    	}
	}
}
