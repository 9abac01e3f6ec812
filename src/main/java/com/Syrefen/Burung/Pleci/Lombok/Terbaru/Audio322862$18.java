package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322862$18
implements Runnable {
    final Audio322862 this$0;
    final AudioItem val$a;
    Audio322862$18(Audio322862 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
