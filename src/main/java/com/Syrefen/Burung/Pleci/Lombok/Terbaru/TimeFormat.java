/*
 * Negative times count as 0. For example, 3723000 ms is 3723 s and gives 1:02:03, while 65000 ms
 * gives 1:05; Locale.US keeps the digits ASCII.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormat {
	private TimeFormat() {}

	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
