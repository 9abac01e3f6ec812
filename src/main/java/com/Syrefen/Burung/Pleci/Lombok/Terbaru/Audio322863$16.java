package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322863$16 implements MetadataTask.ItemCallback {
    final Audio322863 this$0;
    final AudioItem val$item;

    Audio322863$16(Audio322863 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onError(String s, int n) {
        // Only error codes -3 and -1 store the failed stream's url in lastBadHtml. Other codes are ignored.
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this$0.showTrackInfo(val$item, streamMetadata);
    }
}
