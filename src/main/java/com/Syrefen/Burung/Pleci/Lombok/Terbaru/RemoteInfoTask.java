/*
 * In the background, opens a MediaMetadataRetriever on the first argument, reads its tags through
 * readTags and releases the retriever. The tags, or null on a runtime failure, go to the callback
 * on the main thread.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by url or file path.
 */
class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// http and https urls use the overload that takes request headers, here an empty map;
			// anything else is opened as a local path.
			if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
