/*
 * Reuses AudioService as it is and changes only the action prefix, so soundboard intents carry
 * actions of their own.
 */
package com.evretec.churchbells.sounds;

/**
 * The player that the soundboard screens bind, with actions of its own so its intents never
 * reach another player.
 */
public class SoundboardService extends AudioService {

	@Override
	protected String getActionPrefix() {
		return "com.evretec.churchbells.sounds.soundboard.action.";
	}
}
