package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322862$17
implements TrackInfoCallback {
    final Audio322862 this$0;
    final AudioItem val$a;
    Audio322862$17(Audio322862 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }
    /**
     * Removes dialog 3 before showing dialog 2. A null trackInfo still opens dialog 2, with
     * artist, album and year blanked.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always blank here, whatever trackInfo holds.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
