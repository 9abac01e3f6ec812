package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

/**
 * Passes stream metadata for one captured AudioItem back to its owner.
 */
final class Audio322862$16
implements MetadataTask.ItemCallback {
    final Audio322862 this$0;
    final AudioItem val$a;
    Audio322862$16(Audio322862 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }
    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$a, streamMetadata);
    }
    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the failed stream's url in lastBadHtml. Every other code is
        // ignored.
        switch (code) {
            case -3: 
            case -1: {
                this.this$0.lastBadHtml = html;
                break;
            }
        }
    }
}
