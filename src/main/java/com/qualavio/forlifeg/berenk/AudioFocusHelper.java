/*
 * Wraps the AudioManager focus calls for both API styles and passes every focus change on to the
 * AudioService that created it. The same helper instance is the listener for the stream-type
 * request and the one handed to abandonAudioFocus. AudioService also sets it as the listener of
 * its AudioFocusRequest, so both paths report back through onAudioFocusChange.
 */
package com.qualavio.forlifeg.berenk;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus on behalf of an AudioService and passes focus changes on
 * to it. Each call returns whether the AudioManager granted it.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioManager audioManager;
	private final AudioService service;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	// API 26 and later.
	boolean requestAudioFocus(AudioFocusRequest request) {
		// A delayed or failed request both give false.
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	// Before API 26: lasting focus on a stream, with this helper as the listener.
	boolean requestAudioFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonAudioFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonAudioFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		service.onAudioFocusChange(focusChange);
	}
}
