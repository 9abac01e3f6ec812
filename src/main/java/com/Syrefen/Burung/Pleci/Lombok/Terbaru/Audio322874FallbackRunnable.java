/*
 * Runnable that opens dialog 2 for one AudioItem using only the item's own title and description.
 * It first closes dialog 3 and clears the activity's pending task and item. Nothing from stream
 * metadata is used.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322874FallbackRunnable implements Runnable
{

    Audio322874FallbackRunnable(Audio322874 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Clears the pending task and item. The dialog's views are filled from the fields below
        // when showDialog(2) prepares it. Artist, album, year and shoutcast stay empty.
        Audio322874.clearTrackInfoTask(activity);
        Audio322874.clearPendingItem(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio322874.resetTrackInfoScroll(activity);
        // Set before showDialog(2), so the flag is already true when that call runs.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio322874 activity;
    final AudioItem item;
}
