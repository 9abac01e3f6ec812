package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class TrackInfoFallback
        implements Runnable {
    final Audio322866 audio;
    final AudioItem item;

    TrackInfoFallback(Audio322866 ma, AudioItem ai) {
        audio = ma;
        item = ai;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.hideTrackInfoProgress();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
