/*
 * Callback that ties one Audio322871 to one item. When a track-info lookup ends, it clears the
 * activity's pending task and item, resets the scroll, and fills the track-info fields from the
 * item and the result, which may be null. Dialogs are addressed through the activity's named
 * constants rather than bare numbers.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322871TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio322871 activity;

    Audio322871TrackInfoCallback(final Audio322871 activity, final AudioItem item) {
	super();
	this.activity = activity;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
	// Track info for this item arrived: clears dialog 3, stores the track fields, then shows
	// dialog 2.
	activity.removeDialog(Audio322871.DIALOG_GETTING_TRACK_INFO);
	activity.pendingTask = null;
	activity.trackInfoTitle = item.title;
	// A null result blanks artist, album and year, so no values from an earlier item remain.
	if (info != null) {
	    activity.trackInfoArtist = info.artist;
	    activity.trackInfoAlbum = info.album;
	    activity.trackInfoYear = info.year;
	} else {
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	}
	// Shoutcast is always emptied; the description comes from the item.
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	// The next display of the dialog starts scrolled to the top.
	activity.trackInfoScrollY = 0;
	// Set before pendingItem is cleared and showDialog(2) runs.
	activity.showingTrackInfo = true;
	activity.pendingItem = null;
	activity.showDialog(Audio322871.DIALOG_TRACK_INFO);
    }
}
