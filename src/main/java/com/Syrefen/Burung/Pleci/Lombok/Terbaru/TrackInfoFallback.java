/*
 * Runnable that shows the track info dialog on the Audio322866 host using only the item's title
 * and description. It blanks artist, album, year and shoutcast, clears the pending task and item,
 * and sets showingTrackInfo.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class TrackInfoFallback
        implements Runnable {
    final Audio322866 audio;
    final AudioItem item;

    TrackInfoFallback(Audio322866 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
