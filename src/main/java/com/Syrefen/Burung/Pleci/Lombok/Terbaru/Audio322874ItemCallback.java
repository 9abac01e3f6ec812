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
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message; other errors are dropped.
        if(i == -3 || i == -1)
            activity.lastErrorHtml = s;
    }

    final Audio322874 activity;
    final AudioItem item;
}
