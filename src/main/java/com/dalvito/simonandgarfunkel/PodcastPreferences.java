package com.dalvito.simonandgarfunkel;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
	static final String PLAYER_TYPE = "podcast_player_type";

	// The player type the user's preferences hold, STREAM when none is stored.
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
