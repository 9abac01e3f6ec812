/*
 * A mutable record of one cached url: its state, file path, downloaded flag and size.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

/**
 * The cache's record of one url. The size slot also keeps a track's saved play position.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED
	}

	/**
	 * empty() returns this one shared instance, so callers must not change it.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	boolean downloaded;
	CacheState state = CacheState.NONE;
	String path;
	int size;

	static CacheItem empty() {
		return EMPTY;
	}
}
