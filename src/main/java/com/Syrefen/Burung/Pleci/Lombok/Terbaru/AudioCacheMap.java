/*
 * Keeps one CacheItem record per url and answers CacheStore queries with defaults for unknown
 * urls. It has a single listener, which hears only status changes. The map round-trips through a
 * Parcel so it can be saved to a file and passed in intents.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.Syrefen.Burung.Pleci.Lombok.Terbaru.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index as a map from url to CacheItem. Files go to one folder on external storage,
 * named by the url's hash and extension. Setting the status or path of an unknown url adds it.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	private CacheListener listener;

	public AudioCacheMap() {}

	/**
	 * Returns the stored item, or stores and returns a new blank one. All setters and the parcel
	 * reader go through this method.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String file) {
		CacheItem item = items.get(file);
		// Unknown urls get CacheItem.empty() and are not added, so hasItem stays false for them.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.Syrefen.Burung.Pleci.Lombok.Terbaru/cache/audio").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setItemSize(String file, int size) {
		item(file).size = size;
	}

	@Override
	public void setItemStatusAndSize(String file, int size, CacheState status) {
		item(file).size = size;
		// The size is set first, so a listener told about the status change already sees the new
		// size.
		setItemStatus(file, status);
	}

	@Override
	public void setItemStatus(String file, CacheState status) {
		item(file).state = status;
		if (listener != null) {
			listener.onStatusChanged(file, status);
		}
	}

	@Override
	public void setItemPath(String file, String path) {
		item(file).path = path;
	}

	@Override
	public void setItemDownloaded(String file, boolean downloaded) {
		item(file).downloaded = downloaded;
	}

	@Override
	public boolean hasItem(String file) {
		return items.containsKey(file);
	}

	@Override
	public boolean isCached(String url) {
		return getItem(url).downloaded;
	}

	@Override
	public CacheState getStatus(String file) {
		return getItem(file).state;
	}

	@Override
	public String getFilePath(String file) {
		String path = getItem(file).path;
		return path != null ? path : getDownloadPath(file);
	}

	@Override
	public String getTempPath(String file) {
		return getFilePath(file) + ".part";
	}

	@Override
	public String getDownloadPath(String file) {
		// Example: for a url ending in /song.mp3?x=1 the name is song.mp3?x=1. Stripping
		// everything except dots, letters and digits gives the extension .mp3x1, which is appended
		// to the url's hex hash.
		String name = file.substring(file.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot != -1 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
		return new File(getCachePath(), Integer.toHexString(file.hashCode()) + extension).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The count comes first so the reader knows how many records follow, and the field order
		// here must match createFromParcel exactly.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeString(entry.getKey());
			out.writeInt(entry.getValue().downloaded ? 1 : 0);
			// The state is stored by enum name, so renaming a CacheState constant makes older data
			// fail in valueOf.
			out.writeString(entry.getValue().state.name());
			out.writeString(entry.getValue().path);
			out.writeInt(entry.getValue().size);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				// Records go through item(), so a repeated url in the data overwrites the earlier
				// entry instead of adding a second one.
				CacheItem item = map.item(in.readString());
				item.downloaded = in.readInt() != 0;
				item.state = CacheState.valueOf(in.readString());
				item.path = in.readString();
				item.size = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
