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
    public final void onError(String html, int error)
    {
        // Only codes -3 and -1 keep the message; other errors are dropped.
        if(error == -3 || error == -1)
            activity.lastErrorHtml = html;
    }

    final Audio322874 activity;
    final AudioItem item;
}
