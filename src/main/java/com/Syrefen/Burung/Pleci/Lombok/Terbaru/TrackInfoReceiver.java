/*
 * Callback that takes the TrackInfo fetched for an item, fills the owner's track fields from it
 * and the item, then closes dialog 3 and opens dialog 2.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class TrackInfoReceiver
  implements TrackInfoCallback
{
  final Audio322865 owner;
  final AudioItem item;

  TrackInfoReceiver(Audio322865 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackTitle = this.item.title;
    // A null trackInfo gives empty strings for artist, album and year instead of nulls; shoutcast
    // is always empty.
    if (trackInfo != null) {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    } else {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.trackInfoItem = null;
    this.owner.showDialog(2);
  }
}
