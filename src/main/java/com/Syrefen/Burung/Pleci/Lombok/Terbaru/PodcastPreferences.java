/*
 * Static lookups only; getPlayerType ignores its context and always returns STREAM.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.content.Context;

/**
 * Playback settings. The app has one player, so the type is always STREAM.
 */
final class PodcastPreferences {
	private PodcastPreferences() {}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
