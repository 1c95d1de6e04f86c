/*
 * Runs one MediaPlayerAdapter over the tracks of a Playlist, driven by start intents and by a
 * bound screen, and reports state, position, track and errors back through local broadcasts.
 * prepareTrack loads a track by resetting the player and setting Preparing. onPrepared then marks
 * it Playing and calls startPlayback, which starts the player only once audio focus is held;
 * otherwise it leaves the track Paused until onAudioFocusChange brings the focus. Completion
 * advances the playlist or stops, and errors stop playback and broadcast a message. The first
 * notification text puts the service in the foreground, and halt takes it out. A playlist it does
 * not hold is requested through a PendingIntent and arrives through the static callbacks, which
 * hand it on the main thread to the single waiting service.
 */
package com.qualavio.forlifeg.berenk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays the tracks of the playlist it is handed, one MediaPlayer for all of them, in the
 * foreground while a track is loaded. The screen binds it to query and hand over playlists, and
 * starts it with the action intents; state changes go back as local broadcasts. Subclasses
 * override the hooks and the action strings.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	/**
	 * Mirrored onto playlist.playbackState and sent by name in STATE_CHANGED.
	 */
	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * Becomes FOCUSED only after a granted request or an AUDIOFOCUS_GAIN change; NO_FOCUS after a
	 * granted abandon or an AUDIOFOCUS_LOSS.
	 */
	enum AudioFocus { FOCUSED, NO_FOCUS }

	static final String EXTRA_TRACK_INDEX = "com.qualavio.forlifeg.berenk.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.qualavio.forlifeg.berenk.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.qualavio.forlifeg.berenk.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.qualavio.forlifeg.berenk.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.qualavio.forlifeg.berenk.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.qualavio.forlifeg.berenk.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.qualavio.forlifeg.berenk.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.qualavio.forlifeg.berenk.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.qualavio.forlifeg.berenk.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.qualavio.forlifeg.berenk.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.qualavio.forlifeg.berenk.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.qualavio.forlifeg.berenk.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.qualavio.forlifeg.berenk.broadcast.ERROR";

	private static final String NOTIFICATION_CHANNEL_ID = "com.qualavio.forlifeg.berenk.audio";
	private static final String ASSET_PREFIX = "/android_asset/";
	/**
	 * Volume while ducking; an AUDIOFOCUS_GAIN sets it back to 1.
	 */
	private static final float DUCK_VOLUME = 0.2f;
	private static final long PROGRESS_INTERVAL_MILLIS = 1000;

	/**
	 * The service that waits for a playlist to load: the playlist managers hold no reference to
	 * it and reach it through the static callbacks. Read and written on the main thread only.
	 */
	private static AudioService waitingService;

	/**
	 * The track to play when no TRACK_INDEX is given and the playlist has no current index, and
	 * the track setPlaylist starts when autoStart is on.
	 */
	int startIndex = 0;
	PlaybackState playbackState = PlaybackState.Stopped;
	MediaPlayerAdapter mediaPlayer;
	AudioFocus audioFocus = AudioFocus.NO_FOCUS;
	AudioFocusHelper audioFocusHelper;

	private Playlist playlist;
	// The track loaded into the player; the playlist's cursor may have moved on since.
	private AudioItem currentItem;
	private boolean autoStart = false;
	/**
	 * True from onCreate until onDestroy; reported by isActive.
	 */
	private boolean active = false;
	/**
	 * Records whether startForeground was called, so setNotificationText chooses between notify
	 * and startForeground, and halt calls stopForeground only when needed.
	 */
	private boolean foreground = false;
	// Set when focus was lost for a while (or not yet granted), so that its return resumes playback.
	private boolean resumeOnFocusGain = false;
	private AudioFocusRequest audioFocusRequest;
	private int notificationId;
	private LocalBroadcastManager broadcaster;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * waitingPlaylistId, waitingIndex and playlistLoadIntent are set together in play and cleared
	 * together in stopWaiting.
	 */
	private String waitingPlaylistId;
	private int waitingIndex = -1;
	private PendingIntent playlistLoadIntent;

	/**
	 * Reschedules itself every second only while Playing. Any pause or stop ends the loop, and
	 * startPlayback posts it again. A position of -1 is skipped but does not end the loop.
	 */
	private final Runnable progressUpdate = new Runnable() {
		@Override
		public void run() {
			if (isPlaying() && currentItem != null) {
				int position = position();
				if (position != -1) {
					onProgressUpdate(currentItem.url, position);
				}
				handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
			}
		}
	};

	/**
	 * A playlist manager loaded a saved playlist. A service that waits for it adopts it and plays
	 * the track it was asked for.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		handToWaitingService(playlist);
	}

	/**
	 * A playlist manager expanded a playlist; a service that waits for it adopts the expansion as
	 * it would a loaded playlist.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		handToWaitingService(expanded);
	}

	// The managers call on their worker threads; the service is touched on the main thread only.
	private static void handToWaitingService(final Playlist playlist) {
		// A null playlist is dropped before anything is posted.
		if (playlist == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = waitingService;
				// Only the playlist the service asked for is adopted; an unrelated or late load,
				// or one arriving after the wait was cancelled, is ignored.
				if (service == null || !playlist.id.equals(service.waitingPlaylistId)) {
					return;
				}
				// Read before stopWaiting resets waitingIndex to -1.
				int index = service.waitingIndex;
				service.stopWaiting();
				service.playlist = playlist;
				// An index of -1 falls back to the playlist's current track, else startIndex.
				service.playIndex(index);
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the helpers are built, and cleared in onDestroy.
		active = true;
		broadcaster = LocalBroadcastManager.getInstance(this);
		audioFocusHelper = new AudioFocusHelper(this);
		mediaPlayer = new MediaPlayerAdapter(this);
		// Subclasses run as services of their own, so each keeps a notification of its own.
		notificationId = getClass().getName().hashCode();
		// Notification channels exist only from API 26, and one must exist before
		// setNotificationText posts on it.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START only binds; null intents and other actions are ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (getActionPlay().equals(action)) {
				play(intent);
			} else if (getActionPause().equals(action)) {
				pause(true);
			} else if (getActionStop().equals(action)) {
				stop();
			} else if (getActionSkip().equals(action)) {
				skip();
			} else if (getActionRewind().equals(action)) {
				rewind();
			}
		}
		// Not sticky, so a killed service is not restarted with a null intent; the null check
		// above still guards direct calls.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// halt runs while the player is still usable, since it stops and resets it; release comes
		// after. stopWaiting then clears the static reference so a late playlist is not handed to
		// a destroyed service.
		halt();
		mediaPlayer.release();
		stopWaiting();
		active = false;
		super.onDestroy();
	}

	/**
	 * Subclasses override these so each responds only to intents carrying its own actions.
	 */
	public String getActionPlay() {
		return "com.qualavio.forlifeg.berenk.audio.action.PLAY";
	}

	public String getActionPause() {
		return "com.qualavio.forlifeg.berenk.audio.action.PAUSE";
	}

	public String getActionStop() {
		return "com.qualavio.forlifeg.berenk.audio.action.STOP";
	}

	public String getActionSkip() {
		return "com.qualavio.forlifeg.berenk.audio.action.SKIP";
	}

	public String getActionRewind() {
		return "com.qualavio.forlifeg.berenk.audio.action.REWIND";
	}

	/**
	 * Plays the clip the intent's data names, or a track of the playlist: TRACK_INDEX, else the
	 * playlist's current track, else startIndex. A PLAYLIST_ID the service does not hold makes it
	 * ask for that playlist and play the track once it is loaded.
	 */
	void play(Intent intent) {
		// Any earlier wait is dropped first, so only the newest request is ever pending.
		stopWaiting();
		final Uri uri = intent.getData();
		if (uri != null) {
			Playlist clip = clipPlaylist(uri);
			if (playlist != null && playlist.id.equals(clip.id)) {
				playOrResume(0);
			} else {
				playlist = clip;
				prepareTrack(0);
			}
			return;
		}
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A PLAYLIST_ID equal to the held playlist's id falls through to playIndex on the current
		// playlist.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// Only one service can wait at a time; the latest call to play replaces any other
			// waiter.
			waitingService = this;
			waitingPlaylistId = playlistId;
			waitingIndex = index;
			playlistLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// With no PendingIntent the service still waits, and the wait ends only when a manager
			// delivers that playlist or stopWaiting runs.
			requestPlaylistLoad();
			return;
		}
		playIndex(index);
	}

	/**
	 * Plays the intent's data as a one-track playlist, even when it is the current track.
	 */
	void handleUrl(Intent intent) {
		// Unlike play, this always reloads, because prepareTrack is called without checking the
		// current track.
		final Uri uri = intent.getData();
		if (uri != null) {
			stopWaiting();
			playlist = clipPlaylist(uri);
			prepareTrack(0);
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			play(intent);
		}
	}

	/**
	 * A user's pause gives audio focus up; a pause for a passing focus loss keeps it, so that the
	 * focus can come back.
	 */
	void pause(boolean releaseFocus) {
		// Pauses only from Playing and only when the adapter allows it. A release of focus still
		// happens when asked, whatever the state.
		if (playbackState == PlaybackState.Playing && mediaPlayer.supports(MediaPlayerAdapter.Operation.PAUSE)) {
			mediaPlayer.pause();
			handler.removeCallbacks(progressUpdate);
			setPlaybackState(PlaybackState.Paused);
			setNotificationText(getCurrentTitle());
		}
		if (releaseFocus) {
			// Cleared before releasing, so a later focus gain cannot restart a track the user
			// paused.
			resumeOnFocusGain = false;
			releaseFocus();
		}
	}

	void skip() {
		// A MANUAL advance that returns false leaves the current track playing.
		if (playlist != null && playlist.advance(Playlist.AdvanceCause.MANUAL)) {
			prepareTrack(playlist.currentIndex());
		}
	}

	void rewind() {
		// At the first track, or when previous() refuses, the current track restarts from zero
		// instead.
		if (playlist != null && playlist.previous()) {
			prepareTrack(playlist.currentIndex());
		} else {
			seekTo(0);
		}
	}

	void stop() {
		stopWaiting();
		// halt keeps the playlist, so a later play can resume from it if the service is still
		// bound.
		halt();
		// A bound screen keeps the service alive; otherwise nothing is left for it to do.
		stopSelf();
	}

	void seekTo(int position) {
		if (mediaPlayer.supports(MediaPlayerAdapter.Operation.SEEK_TO)) {
			mediaPlayer.seekTo(position);
			// Seeking is allowed only once prepareTrack has loaded currentItem.
			onProgressUpdate(currentItem.url, position);
		}
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Goes straight to playOrResume(startIndex), so the playlist's own current index is not
		// used here.
		if (autoStart && playlist != null) {
			playOrResume(startIndex);
		}
	}

	void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.ShuffleMode shuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	Playlist.RepeatMode repeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist currentPlaylist() {
		return playlist;
	}

	AudioItem currentItem() {
		return currentItem;
	}

	String getCurrentTitle() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		// An empty title shows a placeholder instead of a blank line.
		return currentItem.title.length() > 0 ? currentItem.title : getString(R.string.track_has_no_title);
	}

	PlaybackState playbackState() {
		return playbackState;
	}

	boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	boolean isActive() {
		return active;
	}

	boolean isStreaming() {
		return currentItem != null && currentItem.type.isLive();
	}

	boolean hasTrack() {
		// Stopped counts as no track even though halt leaves currentItem set.
		return currentItem != null && playbackState != PlaybackState.Stopped;
	}

	// Milliseconds, or -1 when the player's state does not tell.
	int position() {
		return mediaPlayer.supports(MediaPlayerAdapter.Operation.GET_POSITION) ? mediaPlayer.getCurrentPosition() : -1;
	}

	int duration() {
		return mediaPlayer.supports(MediaPlayerAdapter.Operation.GET_DURATION) ? mediaPlayer.getDuration() : -1;
	}

	/**
	 * Sets the state, on the playlist too, and tells the screen.
	 */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		// Sent on every call, even when the state did not change.
		broadcaster.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	/**
	 * Shows the text in the service's notification, and puts the service in the foreground with
	 * it if it is not there yet.
	 */
	void setNotificationText(String text) {
		// The same notificationId is used each time, so each call replaces the previous text.
		Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_now_playing)
				.setContentTitle(text)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
		if (foreground) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, notification);
		} else {
			startForeground(notificationId, notification);
			foreground = true;
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Playing is set before startPlayback. If focus is refused, startPlayback sees a state
		// other than Paused and switches to Paused with the plain title.
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

		startPlayback();
	}

	/**
	 * Starts or resumes the loaded track once audio focus is held. A refused or delayed request
	 * leaves the track paused, to start when the focus arrives.
	 */
	void startPlayback() {
		requestFocus();
		if (audioFocus != AudioFocus.FOCUSED) {
			resumeOnFocusGain = true;
			// Moves to Paused only once, so repeated refusals do not broadcast again.
			if (playbackState != PlaybackState.Paused) {
				setPlaybackState(PlaybackState.Paused);
				setNotificationText(getCurrentTitle());
			}
			return;
		}
		// When the adapter cannot start, the state and notification stay as they are.
		if (mediaPlayer.supports(MediaPlayerAdapter.Operation.START)) {
			mediaPlayer.start();
			if (playbackState != PlaybackState.Playing) {
				setPlaybackState(PlaybackState.Playing);
				setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			}
			// Removing before posting keeps a single tick pending.
			handler.removeCallbacks(progressUpdate);
			handler.postDelayed(progressUpdate, PROGRESS_INTERVAL_MILLIS);
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		handler.removeCallbacks(progressUpdate);
		onPlaybackEnded();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		fail();
		// Handled, so the player does not report a completion as well.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra) {
		// Buffering changes only the now-playing text sent to the screen, not the playback state.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			onBufferingStarted();
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			onBufferingEnded();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * A track ended: the next one plays as the repeat and shuffle modes say, or playback stops.
	 */
	protected void onPlaybackEnded() {
		// A TRACK_ENDED advance that finds no next track leads to stop(), which also calls
		// stopSelf.
		if (playlist != null && playlist.advance(Playlist.AdvanceCause.TRACK_ENDED)) {
			prepareTrack(playlist.currentIndex());
		} else {
			stop();
		}
	}

	protected void onProgressUpdate(String url, long played) {
		// The long position is cast to int for the extra.
		broadcaster.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, (int) played));
	}

	protected void onPlaybackReset() {
		// Tells the screen the position is back at zero after each player reset.
		broadcaster.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
	}

	protected void onBufferingStarted() {
		// Sent only as a broadcast; the notification keeps its text.
		setNowPlayingText(getCurrentTitle() + " (" + getString(R.string.audio_notification_buffering) + ")");
	}

	protected void onBufferingEnded() {
		setNowPlayingText(getCurrentTitle());
	}

	protected void onSourceChanged(String path) {
		broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
	}

	int getMediaType() {
		return AudioAttributes.USAGE_MEDIA;
	}

	int getSourceType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	/**
	 * Built from the two overridable getters, so a subclass can change usage or content type
	 * alone.
	 */
	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(getMediaType())
				.setContentType(getSourceType())
				.build();
	}

	AudioFocusRequest getAudioFocusRequest() {
		// Built once, so focus is given up with the request that gained it.
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}
		return audioFocusRequest;
	}

	void requestFocus() {
		// Skipped when focus is already held, so repeated startPlayback calls do not request it
		// again.
		if (audioFocus == AudioFocus.FOCUSED || audioFocusHelper == null) {
			return;
		}
		// AudioFocusRequest exists only from API 26. Older versions request focus by stream type.
		boolean granted = Build.VERSION.SDK_INT >= 26
				? audioFocusHelper.requestAudioFocus(getAudioFocusRequest())
				: audioFocusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC);
		// A delayed or failed request leaves NO_FOCUS, and startPlayback then waits for
		// AUDIOFOCUS_GAIN.
		if (granted) {
			audioFocus = AudioFocus.FOCUSED;
		}
	}

	void releaseFocus() {
		if (audioFocus != AudioFocus.FOCUSED || audioFocusHelper == null) {
			return;
		}
		boolean abandoned = Build.VERSION.SDK_INT >= 26
				? audioFocusHelper.abandonAudioFocus(getAudioFocusRequest())
				: audioFocusHelper.abandonAudioFocus();
		// Focus counts as kept unless the abandon was granted.
		if (abandoned) {
			audioFocus = AudioFocus.NO_FOCUS;
		}
	}

	/**
	 * Called by the focus helper. A lasting loss pauses and gives the focus up; a passing one
	 * pauses until the focus returns; ducking lowers the volume until then.
	 */
	void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// Full volume comes back on every gain, which also undoes ducking.
				audioFocus = AudioFocus.FOCUSED;
				if (mediaPlayer.supports(MediaPlayerAdapter.Operation.SET_VOLUME)) {
					mediaPlayer.setVolume(1f);
				}
				if (resumeOnFocusGain) {
					resumeOnFocusGain = false;
					// Resumes only if the track is still paused, not if it was stopped meanwhile.
					if (isPaused()) {
						startPlayback();
					}
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				pause(true);
				// The focus is gone even if abandoning it was refused.
				audioFocus = AudioFocus.NO_FOCUS;
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (isPlaying()) {
					// pause(false) keeps the focus request in place so the system can give focus
					// back with AUDIOFOCUS_GAIN.
					pause(false);
					resumeOnFocusGain = true;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Ducking keeps playing and does not touch resumeOnFocusGain.
				if (mediaPlayer.supports(MediaPlayerAdapter.Operation.SET_VOLUME)) {
					mediaPlayer.setVolume(DUCK_VOLUME);
				}
				break;
			default:
				break;
		}
	}

	// TRACK_INDEX missing (-1): the playlist's current track, else startIndex.
	private void playIndex(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			// For example, with index -1 and current index 3 it plays track 3; with current index
			// -1 and startIndex 0 it plays track 0.
			index = playlist.currentIndex() != -1 ? playlist.currentIndex() : startIndex;
		}
		playOrResume(index);
	}

	/**
	 * Plays a track of the playlist. The loaded track is not loaded again: paused (or ended and
	 * left in place) it resumes, preparing or playing it goes on as it is.
	 */
	private void playOrResume(int index) {
		AudioItem item = playlist.getItem(index);
		// Ends here when getItem returns null for the index.
		if (item == null) {
			return;
		}
		if (hasTrack() && item.isSameTrack(currentItem)) {
			playlist.setCurrentIndex(index);
			// While Preparing, onPrepared will start the track; when the player has already
			// started, it is left running.
			if (playbackState != PlaybackState.Preparing && !mediaPlayer.isStarted()) {
				startPlayback();
			}
			return;
		}
		prepareTrack(index);
	}

	/**
	 * Loads a track into the player from the start. Assets and files are prepared in place; web
	 * addresses asynchronously, and onPrepared starts them all.
	 */
	private void prepareTrack(int index) {
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// The index and currentItem are set before the reset, so the broadcasts and the
		// notification show the new track.
		playlist.setCurrentIndex(index);
		currentItem = item;
		handler.removeCallbacks(progressUpdate);
		resetPlayer();
		setPlaybackState(PlaybackState.Preparing);
		setNotificationText(getCurrentTitle());
		try {
			mediaPlayer.setAudioAttributes(getAudioAttributes());
			if (item.isAsset()) {
				// For example, folder "music" and url "a.mp3" give "music/a.mp3"; an empty folder
				// gives "a.mp3".
				String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// Closed in finally, on failure as well as success.
					fd.close();
				}
				onSourceChanged(path);
				mediaPlayer.prepare();
			} else {
				mediaPlayer.setDataSource(item.url);
				onSourceChanged(item.url);
				// Files are prepared in place; remote and live addresses are prepared
				// asynchronously.
				if (item.type == AudioItem.Type.FILE) {
					mediaPlayer.prepare();
				} else {
					mediaPlayer.prepareAsync();
				}
			}
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private void resetPlayer() {
		if (mediaPlayer.supports(MediaPlayerAdapter.Operation.RESET)) {
			mediaPlayer.reset();
			onPlaybackReset();
		}
	}

	// Stops first: the screen blanks the title on Stopped, and the error is to stay shown.
	private void fail() {
		final String message = getString(R.string.error_unable_to_play, getCurrentTitle());
		stop();
		broadcaster.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	// Ends playback and gives up focus and the foreground, keeping the playlist and the service.
	private void halt() {
		handler.removeCallbacks(progressUpdate);
		// Cleared so a focus gain after a stop does not restart playback.
		resumeOnFocusGain = false;
		if (mediaPlayer.supports(MediaPlayerAdapter.Operation.STOP)) {
			mediaPlayer.stop();
		}
		resetPlayer();
		setPlaybackState(PlaybackState.Stopped);
		releaseFocus();
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	private void setNowPlayingText(String text) {
		broadcaster.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	/**
	 * Every broadcast carries CATEGORY_DEFAULT, so the screen's filters must list it.
	 */
	private static Intent broadcast(String action) {
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void requestPlaylistLoad() {
		if (playlistLoadIntent == null) {
			return;
		}
		try {
			// The loaded playlist comes back through onPlaylistLoaded or onPlaylistExpanded.
			playlistLoadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// The playlist will not come, so there is nothing to wait for.
			stopWaiting();
		}
	}

	private void stopWaiting() {
		// Clears the static field only when it points here, so one service stopping does not
		// cancel another's wait.
		if (waitingService == this) {
			waitingService = null;
		}
		waitingPlaylistId = null;
		waitingIndex = -1;
		playlistLoadIntent = null;
	}

	/**
	 * One clip as a playlist whose id is the clip's address. file:///android_asset/ names an asset,
	 * which then lies in the playlist's folder (the id up to its last '/'); other file: Uris name
	 * files, and the rest is played from the web.
	 */
	private static Playlist clipPlaylist(Uri uri) {
		final String path = uri.getPath() != null ? uri.getPath() : "";
		// Null when the Uri has no path segment; AudioItem turns it into "".
		final String title = uri.getLastPathSegment();
		final AudioItem item;
		final String id;
		if ("file".equals(uri.getScheme()) && path.startsWith(ASSET_PREFIX)) {
			id = path.substring(ASSET_PREFIX.length());
			item = new AudioItem(title, id.substring(id.lastIndexOf('/') + 1), null, AudioItem.Type.ASSET);
		} else if ("file".equals(uri.getScheme())) {
			id = uri.toString();
			item = new AudioItem(title, path, null, AudioItem.Type.FILE);
		} else {
			id = uri.toString();
			item = new AudioItem(title, id, null, AudioItem.Type.REMOTE);
		}
		// Copied into an ArrayList, so the playlist gets a modifiable list rather than the fixed
		// singleton.
		return new Playlist(id, title, new ArrayList<>(Collections.singletonList(item)));
	}
}
