package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

/**
 * Passes stream metadata for one captured AudioItem back to its owner.
 */
final class Audio322861ItemCallback
implements MetadataTask.ItemCallback {
    final Audio322861 activity;
    final AudioItem item;
    Audio322861ItemCallback(Audio322861 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        activity.showTrackInfo(item, streamMetadata);
    }
    @Override
    public final void onError(String url, int code) {
        // Only these two codes store the failed stream's url in lastBadHtml. Every other code is
        // ignored.
        switch (code) {
            case MetadataTask.ERROR_BAD_PAGE: 
            case MetadataTask.ERROR_UNREADABLE: {
                activity.lastBadHtml = url;
                break;
            }
        }
    }
}
