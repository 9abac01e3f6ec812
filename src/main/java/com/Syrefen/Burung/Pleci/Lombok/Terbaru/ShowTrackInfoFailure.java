package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322871$18 implements Runnable {
    final AudioItem item;
    final Audio322871 activity;

    Audio322871$18(final Audio322871 activity, final AudioItem item) {
	super();
	this.activity = activity;
	this.item = item;
    }

    @Override
    public final void run() {
	activity.removeDialog(3);
	Audio322871.access$5100(activity);
	Audio322871.access$5300(activity);
	activity.trackUrl = item.url;
	activity.trackTitle = "";
	activity.trackArtist = "";
	activity.trackAlbum = "";
	activity.trackGenre = "";
	activity.trackDescription = item.description;
	Audio322871.access$4900(activity);
	activity.trackInfoLoaded = true;
	activity.showDialog(2);
    }
}
