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
        // Only these two error codes store the failed stream's url in lastBadHtml. Other codes are ignored.
        if (code == MetadataTask.ERROR_BAD_PAGE || code == MetadataTask.ERROR_UNREADABLE) {
            activity.lastBadHtml = url;
        }
    }
    
    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        activity.showTrackInfo(item, streamMetadata);
    }
}
