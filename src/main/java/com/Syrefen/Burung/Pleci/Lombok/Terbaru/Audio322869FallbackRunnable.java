/*
 * Runnable that swaps dialog 3 for dialog 2 without waiting for a lookup. It clears the activity's
 * pending task and item, resets the scroll, and blanks artist, album, year and shoutcast. It reads
 * nothing but the item, so it can run when no result exists.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322869FallbackRunnable implements Runnable
{
    final Audio322869 activity;
    final AudioItem item;

    Audio322869FallbackRunnable (final Audio322869 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the track-info callback without a lookup result: only the title
        // and description come from the item.
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
