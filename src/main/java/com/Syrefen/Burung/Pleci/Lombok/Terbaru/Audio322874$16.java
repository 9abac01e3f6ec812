package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322874$16 implements MetadataTask.ItemCallback
{

    Audio322874$16(Audio322874 audio322874toolbar, AudioItem audioitem)
    {
        toolbar = audio322874toolbar;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        Audio322874.showTrackInfo(toolbar, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message; other errors are dropped.
        if(i == -3 || i == -1)
            toolbar.lastErrorHtml = s;
    }

    final Audio322874 toolbar;
    final AudioItem item;
}
