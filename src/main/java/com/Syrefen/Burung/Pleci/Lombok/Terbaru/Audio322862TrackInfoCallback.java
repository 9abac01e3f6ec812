package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322862TrackInfoCallback
implements TrackInfoCallback {
    final Audio322862 activity;
    final AudioItem item;
    Audio322862TrackInfoCallback(Audio322862 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    /**
     * Removes dialog 3 before showing dialog 2. A null trackInfo still opens dialog 2, with
     * artist, album and year blanked.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always blank here, whatever trackInfo holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
