/*
 * Holds one Runnable, given at construction and never replaced.
 */
package com.evretec.churchbells.sounds;

/**
 * Holds the tick that makes a label blink.
 */
final class BlinkTimer {

	private final Runnable tick;

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}
}
