/*
 * Base for background tag lookups. Subclasses open a MediaMetadataRetriever on their own kind of
 * source and share readTags to turn it into a TrackInfo.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup in the background; its result goes to the callback on the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * The tags the retriever finds in the data source it was given; null when it can't read them.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		// This method always returns a new TrackInfo; tags the source lacks stay null, so an
		// unreadable source yields a TrackInfo of nulls rather than null.
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
