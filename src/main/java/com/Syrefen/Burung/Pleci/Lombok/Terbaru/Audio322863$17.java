package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322863$17 implements TrackInfoCallback {
    final Audio322863 this$0;
    final AudioItem val$item;

    Audio322863$17(Audio322863 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.infoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
