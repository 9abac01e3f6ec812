/*
 * Holds one track's fields and moves them into and out of a Parcel; TrackType parses the screens'
 * type names, and the is* helpers sort a track for AudioService and the cache: FILE and LIVE count
 * as remote, only FILE is cacheable, and ASSET is read from the app's assets.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name inside the playlist's asset folder for asset
 * tracks, and a url for remote files and live streams.
 */
public class AudioItem implements Parcelable {
	/**
	 * The entries of a screen's R.array.*_track_types, by lower-case name. A playlist entry is a
	 * remote M3U list that PlaylistExpander replaces by the tracks it names.
	 */
	public enum TrackType {
		ASSET, FILE, LIVE, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		static TrackType fromName(String name) {
			// Trims and upper-cases in Locale.ROOT, so " file " gives FILE whatever the device
			// locale; a name that matches no constant throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
		}
	}

	/**
	 * empty() hands out this one shared instance, so callers must not change its public fields.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String album;
	public String artist;
	public String year;
	public String uri;
	public String description;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	boolean isSameAs(AudioItem other) {
		// Lookups compare only type, uri and title; description, album, artist and year may
		// differ.
		return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	boolean isRemote() {
		return type == TrackType.FILE || type == TrackType.LIVE;
	}

	boolean isCacheable() {
		return type == TrackType.FILE;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the read order in CREATOR; the type travels as its
		// constant name.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads back in the order writeToParcel wrote; valueOf needs the exact constant name,
			// unlike fromName.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
