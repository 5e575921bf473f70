/*
 * Formats a play time in milliseconds as m:ss, or h:mm:ss from one hour on. Fractions of a second
 * are dropped, and negative times show as 0:00.
 */
package com.evretec.churchbells.sounds;

import java.util.Locale;

final class TimeFormat {

	private TimeFormat() {
	}

	/**
	 * 65,000 ms gives 1:05 and 3,725,000 ms gives 1:02:05.
	 */
	static String formatMillis(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0)
			return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
	}
}
