package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322863ItemCallback implements MetadataTask.ItemCallback {
    final Audio322863 activity;
    final AudioItem item;

    Audio322863ItemCallback(Audio322863 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 store the failed stream's url in lastBadHtml. Other codes are ignored.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = url;
        }
    }
    
    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        activity.showTrackInfo(item, streamMetadata);
    }
}
