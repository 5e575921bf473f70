/*
 * Has a single constant, so every player is of type STREAM.
 */
package com.evretec.churchbells.sounds;

/**
 * How the player reaches a sound; this app streams or plays each sound where it lies.
 */
public enum PlayerType {
	STREAM
}
