/*
 * A single constant, STREAM, so every screen uses the same playback mode.
 */
package com.qualavio.forlifeg.berenk;

/**
 * How the audio screen plays its tracks.
 */
public enum PlayerType {
	STREAM
}
