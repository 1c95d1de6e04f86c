/*
 * Reads the player type back from the default shared preferences, where it is stored under its
 * enum constant's name.
 */
package com.qualavio.forlifeg.berenk;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type by name; STREAM when none is stored or the name is no longer known.
	 */
	static PlayerType getPlayerType(Context context) {
		// A missing key gives null, which equals no constant's name, so the loop falls through to
		// STREAM; a stored name that no constant has ends the same way.
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}
}
