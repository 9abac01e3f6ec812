/*
 * Each instance ties one activity to one item, so a result is always shown against the item whose
 * lookup created the callback. onError writes only the activity's lastBadHtml and changes no
 * dialog.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

// Hands received stream metadata to the activity and keeps the stream url of a failed status page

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
        // The item travels with the metadata, so the activity knows which row the result belongs
        // to.
        activity.showTrackInfo(item, streamMetadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Other error codes leave lastBadHtml untouched, so an earlier url stays in place.
        if (code == MetadataTask.ERROR_BAD_PAGE || code == MetadataTask.ERROR_UNREADABLE) {
            activity.lastBadHtml = url;
        }
    }
}
