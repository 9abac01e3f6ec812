package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322863FallbackRunnable implements Runnable {
    final Audio322863 activity;
    final AudioItem item;

    Audio322863FallbackRunnable(Audio322863 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
