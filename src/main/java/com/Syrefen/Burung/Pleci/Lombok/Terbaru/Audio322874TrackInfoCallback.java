/*
 * Turns a TrackInfo result for one AudioItem into the activity's track-info fields, then opens
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * track info when one was delivered.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322874TrackInfoCallback implements TrackInfoCallback
{

    Audio322874TrackInfoCallback(Audio322874 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before dialog 2 opens. Fields are cleared first so nothing from a
        // previous track survives.
        activity.removeDialog(3);
        Audio322874.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        // Without track info the fields become empty strings rather than null.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            // Values are copied as they stand, so a TrackInfo with null members still leaves null
            // fields.
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always empty on this path, whatever the track info holds.
        activity.trackInfoShoutcast = "";
        // The description comes from the item, not from the track info.
        activity.trackInfoDescription = item.description;
        Audio322874.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The pending item is dropped only after the scroll reset and the showing flag are set.
        Audio322874.clearPendingItem(activity);
        activity.showDialog(2);
    }

    final Audio322874 activity;
    final AudioItem item;
}
