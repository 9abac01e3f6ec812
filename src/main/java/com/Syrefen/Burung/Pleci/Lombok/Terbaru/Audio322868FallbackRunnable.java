/*
 * Runnable that shows dialog 2 without any lookup result. It removes dialog 3, clears the
 * activity's task and pending item, and takes only the title and description from the item. The
 * other track-info fields are blanked and the scroll is reset.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322868FallbackRunnable implements Runnable {

	final Audio322868 activity;
	final AudioItem item;

	Audio322868FallbackRunnable(Audio322868 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
