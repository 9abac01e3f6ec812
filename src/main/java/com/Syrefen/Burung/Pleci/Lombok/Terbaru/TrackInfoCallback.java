/*
 * Called from the task's onPostExecute, so on the main thread.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

/**
 * Receives the tags a track-info lookup read, or null when it read none.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
