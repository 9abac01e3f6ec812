/*
 * Callback for a finished track-info lookup on one item. It removes dialog 3 and clears the
 * activity's pending task. Title and description come from the item, and artist, album and year
 * from the result. It then resets the scroll, clears the pending item and opens dialog 2.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322869TrackInfoCallback implements TrackInfoCallback
{
    final Audio322869 activity;
    final AudioItem item;

    Audio322869TrackInfoCallback (final Audio322869 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blanked rather than
        // left over from an earlier item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared in this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // pendingItem is cleared only at the end, after every field has been filled.
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
