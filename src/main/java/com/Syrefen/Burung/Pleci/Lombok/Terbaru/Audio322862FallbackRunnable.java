package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322862FallbackRunnable
implements Runnable {
    final Audio322862 activity;
    final AudioItem item;
    Audio322862FallbackRunnable(Audio322862 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.metadataTask = null;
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
