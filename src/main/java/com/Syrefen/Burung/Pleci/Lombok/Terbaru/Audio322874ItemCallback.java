/*
 * Passes a MetadataTask's results for one AudioItem back to Audio322874. Metadata goes to
 * showTrackInfo with the item, and some errors record the failing url on the activity.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322874ItemCallback implements MetadataTask.ItemCallback
{

    Audio322874ItemCallback(Audio322874 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        // The static helper takes the activity explicitly, together with the item captured at
        // construction.
        Audio322874.showTrackInfo(activity, item, streammetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes keep the stream's url; other errors are dropped.
        if(code == MetadataTask.ERROR_BAD_PAGE || code == MetadataTask.ERROR_UNREADABLE)
            activity.lastBadHtml = url;
    }

    final Audio322874 activity;
    final AudioItem item;
}
