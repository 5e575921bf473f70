/*
 * Reads the chosen player type from a private preferences file, and falls back to STREAM when
 * nothing is stored under PLAYER_TYPE.
 */
package com.evretec.churchbells.sounds;

import android.content.Context;
import android.content.SharedPreferences;

final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.evretec.churchbells.sounds.PodcastPreferences", Context.MODE_PRIVATE);
		return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
