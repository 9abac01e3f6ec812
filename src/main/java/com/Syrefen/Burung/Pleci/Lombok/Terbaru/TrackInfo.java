/*
 * Plain holder that readTags fills; a field is null when the file lacks that tag.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
	String title;
	String artist;
	String album;
	String year;
}
