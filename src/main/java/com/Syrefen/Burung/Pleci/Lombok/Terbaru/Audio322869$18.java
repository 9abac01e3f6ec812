package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322869$18 implements Runnable
{
    final Audio322869 this$0;
    final AudioItem val$item;

    Audio322869$18 (final Audio322869 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the track-info callback without a lookup result: only the title
        // and description come from the item.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
