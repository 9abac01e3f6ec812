/*
 * Callback that ties one activity to one item and runs when a track-info lookup returns. It fills
 * the activity's track-info fields from the item and the result, and clears the task and the
 * pending item. It then swaps dialog 3 for dialog 2.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322868TrackInfoCallback implements TrackInfoCallback {

	final Audio322868 activity;
	final AudioItem item;

	Audio322868TrackInfoCallback(Audio322868 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and year
	 * empty; the views are filled before the dialog opens.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blanked on this path, so no stream text from an earlier lookup carries over
		// into dialog 2.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
