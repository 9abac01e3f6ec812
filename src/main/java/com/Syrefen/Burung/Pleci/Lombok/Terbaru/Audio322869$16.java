package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

// Hands received stream metadata to the activity and keeps the message of errors -3 and -1

final class Audio322869$16 implements MetadataTask.ItemCallback
{
    final Audio322869 this$0;
    final AudioItem val$item;
    
    Audio322869$16 (final Audio322869 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }
    
    @Override
    public final void onError(final String message, final int n) {
        // Other error codes leave lastBadHtml untouched, so an earlier message stays in place.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = message;
        }
    }
}
