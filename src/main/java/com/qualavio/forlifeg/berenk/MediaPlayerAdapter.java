/*
 * Wraps one MediaPlayer and mirrors its state in a field. Each call that moves the player sets the
 * matching State after the call returns, and the four listener callbacks update the field before
 * forwarding to the service. Callers check supports(operation), which looks the current state up
 * in that operation's allowed set, before calling the method of the same name.
 */
package com.qualavio.forlifeg.berenk;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * A MediaPlayer that keeps track of its own state. MediaPlayer throws IllegalStateException, or
 * goes into its error state, when called in a state that does not allow the call, so callers ask
 * supports() first. The states and the calls each allows follow the MediaPlayer state diagram.
 * Player events update the state before they reach the service.
 */
final class MediaPlayerAdapter implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END }

	/**
	 * Example: in PAUSED, START, PAUSE, STOP and SEEK_TO are allowed but PREPARE is not. In ERROR
	 * only RESET is allowed, and END, after release(), allows nothing.
	 */
	enum Operation {
		SET_DATA_SOURCE(State.IDLE),
		PREPARE(State.INITIALIZED, State.STOPPED),
		START(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED),
		PAUSE(State.STARTED, State.PAUSED, State.COMPLETED),
		STOP(State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.COMPLETED),
		SEEK_TO(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED),
		GET_POSITION(State.IDLE, State.INITIALIZED, State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED,
				State.COMPLETED),
		GET_DURATION(State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.COMPLETED),
		SET_VOLUME(State.IDLE, State.INITIALIZED, State.PREPARING, State.PREPARED, State.STARTED, State.PAUSED,
				State.STOPPED, State.COMPLETED),
		SET_AUDIO_ATTRIBUTES(State.IDLE, State.INITIALIZED, State.PREPARING, State.PREPARED, State.STARTED,
				State.PAUSED, State.STOPPED, State.COMPLETED),
		RESET(State.IDLE, State.INITIALIZED, State.PREPARING, State.PREPARED, State.STARTED, State.PAUSED,
				State.STOPPED, State.COMPLETED, State.ERROR);

		private final EnumSet<State> allowed;

		/**
		 * Each constant must list at least one state, because EnumSet.copyOf throws
		 * IllegalArgumentException on an empty collection.
		 */
		Operation(State... allowed) {
			this.allowed = EnumSet.copyOf(Arrays.asList(allowed));
		}
	}

	private final MediaPlayer player = new MediaPlayer();
	private final AudioService service;
	/**
	 * IDLE matches a freshly constructed MediaPlayer.
	 */
	private State state = State.IDLE;

	MediaPlayerAdapter(AudioService service) {
		this.service = service;
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);
	}

	boolean supports(Operation operation) {
		return operation.allowed.contains(state);
	}

	boolean isStarted() {
		return state == State.STARTED;
	}

	void setDataSource(String path) throws IOException {
		// The state changes only if setDataSource returns, so a failure leaves IDLE.
		player.setDataSource(path);
		state = State.INITIALIZED;
	}

	void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		player.setDataSource(fd, offset, length);
		state = State.INITIALIZED;
	}

	/**
	 * Prepares in place, for local files. The player still reports onPrepared afterwards.
	 */
	void prepare() throws IOException {
		// PREPARING is set before the blocking call and PREPARED after it. An IOException leaves
		// ERROR, in which only reset() is then allowed.
		state = State.PREPARING;
		try {
			player.prepare();
		} catch (IOException e) {
			state = State.ERROR;
			throw e;
		}
		state = State.PREPARED;
	}

	// For network sources: onPrepared follows once enough is buffered.
	void prepareAsync() {
		// The state is set after the call returns and moves to PREPARED when the player calls
		// onPrepared.
		player.prepareAsync();
		state = State.PREPARING;
	}

	void start() {
		player.start();
		state = State.STARTED;
	}

	void pause() {
		player.pause();
		state = State.PAUSED;
	}

	void stop() {
		player.stop();
		state = State.STOPPED;
	}

	void seekTo(int msec) {
		// seekTo, the getters and the setters below leave the state unchanged.
		player.seekTo(msec);
	}

	void reset() {
		player.reset();
		state = State.IDLE;
	}

	void release() {
		// END is in no allowed set, so after release supports() is false for every operation.
		player.release();
		state = State.END;
	}

	int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	int getDuration() {
		return player.getDuration();
	}

	void setVolume(float volume) {
		player.setVolume(volume, volume);
	}

	void setAudioAttributes(AudioAttributes attributes) {
		player.setAudioAttributes(attributes);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A synchronous prepare() has set PREPARED already, and a start may have followed it.
		if (state == State.PREPARING) {
			state = State.PREPARED;
		}
		service.onPrepared(mp);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// COMPLETED allows START, which plays the track again from its beginning.
		state = State.COMPLETED;
		service.onCompletion(mp);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// ERROR is set before the service sees the error, so supports() then allows only RESET.
		// The service's boolean goes back to MediaPlayer unchanged.
		state = State.ERROR;
		return service.onError(mp, what, extra);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return service.onInfo(mp, what, extra);
	}
}
