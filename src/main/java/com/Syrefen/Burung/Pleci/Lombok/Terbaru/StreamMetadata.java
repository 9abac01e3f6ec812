/*
 * Holds a stream server's reported counts and song title as plain fields. empty() returns one
 * shared instance with zeros and an empty title, so that instance's fields must stay unchanged.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

/**
 * What a live stream's server reports about it. empty() stands for "nothing known".
 */
public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();

	/** Nonzero when the stream is on the air. */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	static StreamMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
