package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322874$18 implements Runnable
{

    Audio322874$18(Audio322874 audio322874toolbar, AudioItem audioitem)
    {
        toolbar = audio322874toolbar;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        toolbar.removeDialog(3);
        // Clears the pending task and item. The dialog's views are filled from the fields below
        // when showDialog(2) prepares it. Artist, album, year and shoutcast stay empty.
        Audio322874.clearTrackInfo(toolbar);
        Audio322874.updateTrackInfoViews(toolbar);
        toolbar.trackInfoTitle = item.title;
        toolbar.trackInfoArtist = "";
        toolbar.trackInfoAlbum = "";
        toolbar.trackInfoYear = "";
        toolbar.trackInfoShoutcast = "";
        toolbar.trackInfoDescription = item.description;
        Audio322874.populateTrackInfo(toolbar);
        toolbar.showingTrackInfo = true;
        toolbar.showDialog(2);
    }

    final Audio322874 toolbar;
    final AudioItem item;
}
