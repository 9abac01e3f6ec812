package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(),
					descriptors[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				descriptors[0].close();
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
