/*
 * When run, it closes the progress dialog and clears the activity's pending lookup. It then fills
 * the track-info fields from the item's own title and description, leaves the tag fields blank,
 * resets the scroll and shows the track-info dialog.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class ShowTrackInfoFailure implements Runnable {
    final AudioItem item;
    final Audio322871 activity;

    ShowTrackInfoFailure(final Audio322871 activity, final AudioItem item) {
	super();
	this.activity = activity;
	this.item = item;
    }

    @Override
    public final void run() {
	activity.removeDialog(Audio322871.DIALOG_GETTING_TRACK_INFO);
	activity.pendingTask = null;
	activity.pendingItem = null;
	activity.trackInfoTitle = item.title;
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	activity.trackInfoScrollY = 0;
	activity.showingTrackInfo = true;
	activity.showDialog(Audio322871.DIALOG_TRACK_INFO);
    }
}
