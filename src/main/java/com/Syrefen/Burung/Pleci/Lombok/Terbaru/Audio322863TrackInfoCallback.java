package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322863TrackInfoCallback implements TrackInfoCallback {
    final Audio322863 activity;
    final AudioItem item;

    Audio322863TrackInfoCallback(Audio322863 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
