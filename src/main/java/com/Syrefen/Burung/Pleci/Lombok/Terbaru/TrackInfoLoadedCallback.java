/*
 * Callback that fills the host's track info fields from a TrackInfo result and then shows the
 * dialog. A null info leaves artist, album and year empty. The title and description always come
 * from the item, and the task and pending item are cleared.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  TrackInfoLoadedCallback(Audio322866 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  final Audio322866 audio;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.trackInfoTitle = item.title;
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } 
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    } 
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingItem = null;
    audio.showDialog(2);
  }
}
