/*
 * Plays soundboard clips as a started and bound service on top of AudioService. onStartCommand
 * maps action strings to the inherited playback methods. Once preparation finishes, onPrepared
 * marks the state Playing, updates the notification and starts playback. Audio focus is requested
 * as transient and duckable: from Android O onward through one cached AudioFocusRequest, and on
 * earlier versions by stream type. The progress, buffering, reset, end and source-change hooks are
 * left empty.
 */
package com.qualavio.forlifeg.berenk;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	protected AudioFocusRequest focusRequest = null;

	@Override
	protected final void onPlaybackEnded() {
	}

	@Override
	final void play(Intent intent) {
		// A sound that is already playing starts again from the beginning
		if (playbackState == PlaybackState.Playing && mediaPlayer != null && mediaPlayer.supports(MediaPlayerAdapter.Operation.SEEK_TO)) {
			// The supports check skips the rewind for media players that cannot seek. super.play
			// then runs in every case.
			mediaPlayer.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	protected final void onProgressUpdate(String url, long played) {
	}

	@Override
	protected final void onPlaybackReset() {
	}

	@Override
	protected final void onBufferingStarted() {
	}

	@Override
	protected final void onBufferingEnded() {
	}

	@Override
	final int getMediaType() {
		return AudioAttributes.USAGE_MEDIA;
	}

	@Override
	final int getSourceType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	@Override
	protected final void onSourceChanged(String filePath) {
	}

	@Override
	public final String getActionPlay() {
		return "com.qualavio.forlifeg.berenk.soundboard.action.PLAY";
	}

	@Override
	public final String getActionSkip() {
		return "com.qualavio.forlifeg.berenk.soundboard.action.SKIP";
	}

	@Override
	public final String getActionRewind() {
		return "com.qualavio.forlifeg.berenk.soundboard.action.REWIND";
	}

	@Override
	public final String getActionStop() {
		return "com.qualavio.forlifeg.berenk.soundboard.action.STOP";
	}

	@Override
	public final String getActionPause() {
		return "com.qualavio.forlifeg.berenk.soundboard.action.PAUSE";
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built once and cached, so requestFocus and releaseFocus hand the helper the same request
		// object. AudioFocusRequest needs API 26, and this method is only reached from the
		// Build.VERSION_CODES.O branches.
		if (focusRequest == null) {
			// Transient duckable focus suits short clips. Delayed gain lets the grant arrive later
			// through audioFocusHelper. With setWillPauseWhenDucked the system does not duck
			// automatically and reports the loss to the listener instead.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}
		return focusRequest;
	}

	@Override
	final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The state flips to FOCUSED only when the helper reports success. A request is
			// skipped if focus is already held or there is no helper.
			if (audioFocus != AudioService.AudioFocus.FOCUSED && audioFocusHelper != null &&
					audioFocusHelper.requestAudioFocus(getAudioFocusRequest())) {
				audioFocus = AudioService.AudioFocus.FOCUSED;
			}
		} else {
			// Request audio focus for playback
			if (audioFocus != AudioService.AudioFocus.FOCUSED && audioFocusHelper != null &&
					audioFocusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC)) {
				audioFocus = AudioService.AudioFocus.FOCUSED;
			}
		}
	}

	@Override
	final void releaseFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Mirrors requestFocus. Focus is given up only when held, and the state stays FOCUSED
			// if the abandon call fails.
			if (audioFocus == AudioService.AudioFocus.FOCUSED && audioFocusHelper != null &&
					audioFocusHelper.abandonAudioFocus(getAudioFocusRequest())) {
				audioFocus = AudioService.AudioFocus.NO_FOCUS;
			}
		} else {
			if (audioFocus == AudioService.AudioFocus.FOCUSED && audioFocusHelper != null &&
					audioFocusHelper.abandonAudioFocus()) {
				audioFocus = AudioService.AudioFocus.NO_FOCUS;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		setPlaybackState(PlaybackState.Playing);
		// Builds the notification text as the current title followed by the localized playing
		// label in parentheses.
		setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

		startPlayback();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent or an unknown action does nothing. URL, PAUSE_IF_PLAYING and
		// PLAY_IF_PAUSED have no getAction counterpart and are handled only here.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.qualavio.forlifeg.berenk.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.qualavio.forlifeg.berenk.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.qualavio.forlifeg.berenk.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.qualavio.forlifeg.berenk.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.qualavio.forlifeg.berenk.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.qualavio.forlifeg.berenk.soundboard.action.URL".equals(action)) {
				handleUrl(intent);
			} else if ("com.qualavio.forlifeg.berenk.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.qualavio.forlifeg.berenk.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new commands arrive.
		return Service.START_NOT_STICKY;
	}
}
