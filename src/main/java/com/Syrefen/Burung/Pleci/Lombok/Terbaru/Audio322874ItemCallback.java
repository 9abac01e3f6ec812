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
        Audio322874.showTrackInfo(activity, item, streammetadata);
    }

    @Override
    public final void onError(String url, int error)
    {
        // Only these two codes keep the stream's url; other errors are dropped.
        if(error == MetadataTask.ERROR_BAD_PAGE || error == MetadataTask.ERROR_UNREADABLE)
            activity.lastErrorHtml = url;
    }

    final Audio322874 activity;
    final AudioItem item;
}
