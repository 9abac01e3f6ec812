/*
 * Both checks return true on every call; no stored value lies behind them.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

/**
 * The audio cache's settings. The app offers no settings screen for them: caching and downloads
 * are on.
 */
final class CachePrefs {
	private CachePrefs() {}

	static boolean isCachingEnabled() {
		return true;
	}

	static boolean isDownloadEnabled() {
		return true;
	}
}
