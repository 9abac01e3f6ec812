package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322871$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio322871 activity;

    Audio322871$17(final Audio322871 activity, final AudioItem item) {
	super();
	this.activity = activity;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
	// Track info for this item arrived: clears dialog 3, stores the track fields, then shows
	// dialog 2.
	activity.removeDialog(3);
	Audio322871.access$5100(activity);
	activity.trackUrl = item.url;
	if (info != null) {
	    activity.trackTitle = info.title;
	    activity.trackArtist = info.artist;
	    activity.trackAlbum = info.album;
	} else {
	    activity.trackTitle = "";
	    activity.trackArtist = "";
	    activity.trackAlbum = "";
	}
	// Genre is always emptied; the description comes from the item.
	activity.trackGenre = "";
	activity.trackDescription = item.description;
	Audio322871.access$4900(activity);
	// Set before access$5300 and showDialog(2) run.
	activity.trackInfoLoaded = true;
	Audio322871.access$5300(activity);
	activity.showDialog(2);
    }
}
