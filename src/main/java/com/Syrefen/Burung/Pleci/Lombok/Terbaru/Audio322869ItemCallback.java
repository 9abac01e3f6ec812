package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

// Hands received stream metadata to the activity and keeps the message of errors -3 and -1

final class Audio322869ItemCallback implements MetadataTask.ItemCallback
{
    final Audio322869 activity;
    final AudioItem item;
    
    Audio322869ItemCallback (final Audio322869 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        activity.showTrackInfo(item, streamMetadata);
    }
    
    @Override
    public final void onError(final String message, final int n) {
        // Other error codes leave lastBadHtml untouched, so an earlier message stays in place.
        if (n == -3 || n == -1) {
            activity.lastBadHtml = message;
        }
    }
}
