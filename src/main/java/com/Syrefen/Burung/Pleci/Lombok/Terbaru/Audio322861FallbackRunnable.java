package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322861FallbackRunnable
implements Runnable {
    final Audio322861 activity;
    final AudioItem item;
    Audio322861FallbackRunnable(Audio322861 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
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
