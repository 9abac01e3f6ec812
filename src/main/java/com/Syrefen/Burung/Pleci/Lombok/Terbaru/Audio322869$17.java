package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322869$17 implements TrackInfoCallback
{
    final Audio322869 this$0;
    final AudioItem val$item;

    Audio322869$17 (final Audio322869 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blanked rather than
        // left over from an earlier item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared in this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
