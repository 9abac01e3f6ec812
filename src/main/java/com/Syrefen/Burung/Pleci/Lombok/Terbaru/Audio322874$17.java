package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322874$17 implements TrackInfoCallback
{

    Audio322874$17(Audio322874 audio322874toolbar, AudioItem audioitem)
    {
        toolbar = audio322874toolbar;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before dialog 2 opens. Fields are cleared first so nothing from a
        // previous track survives.
        toolbar.removeDialog(3);
        Audio322874.clearTrackInfo(toolbar);
        toolbar.trackInfoTitle = item.title;
        // Without track info the fields become empty strings rather than null.
        if(trackinfo != null)
        {
            toolbar.trackInfoArtist = trackinfo.artist;
            toolbar.trackInfoAlbum = trackinfo.album;
            toolbar.trackInfoYear = trackinfo.year;
        } else
        {
            toolbar.trackInfoArtist = "";
            toolbar.trackInfoAlbum = "";
            toolbar.trackInfoYear = "";
        }
        // Always empty on this path, whatever the track info holds.
        toolbar.trackInfoShoutcast = "";
        toolbar.trackInfoDescription = item.description;
        Audio322874.populateTrackInfo(toolbar);
        toolbar.showingTrackInfo = true;
        // Views are refreshed only after populateTrackInfo and the showing flag are set.
        Audio322874.updateTrackInfoViews(toolbar);
        toolbar.showDialog(2);
    }

    final Audio322874 toolbar;
    final AudioItem item;
}
