package com.dalvito.simonandgarfunkel;

// How the audio is played: streamed by the app's own player.
public enum PlayerType {
	/**
	 * The only constant.
	 */
	STREAM
}
