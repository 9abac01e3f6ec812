/*
 * Declares the index operations keyed by url: reading and setting each CacheItem's status, size,
 * path and downloaded flag, finding its files, and telling a listener of status changes.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import com.Syrefen.Burung.Pleci.Lombok.Terbaru.CacheItem.CacheState;

/**
 * The index of the audio cache: one CacheItem per url, and where its file lies.
 */
public interface CacheStore {
	interface CacheListener {
		void onStatusChanged(String file, CacheState status);
	}

	CacheItem getItem(String file);

	/** The cache folder. */
	String getCachePath();

	void setListener(CacheListener listener);

	void setItemSize(String file, int size);

	void setItemStatusAndSize(String file, int size, CacheState status);

	void setItemStatus(String file, CacheState status);

	void setItemPath(String file, String path);

	void setItemDownloaded(String file, boolean downloaded);

	boolean hasItem(String file);

	/** Whether the item is marked downloaded. */
	boolean isCached(String url);

	CacheState getStatus(String file);

	/** Where the item's file lies: its own path, or else its download path. */
	String getFilePath(String file);

	String getTempPath(String file);

	/** The file in the cache folder that a download of the url goes to. */
	String getDownloadPath(String file);
}
