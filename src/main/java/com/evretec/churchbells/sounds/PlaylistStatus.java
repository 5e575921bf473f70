/*
 * Lists the states a playlist moves through while loading, expanding and saving, with error and
 * cancelled outcomes.
 */
package com.evretec.churchbells.sounds;

/**
 * What the playlist manager last did with a list, saved in its preferences by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
