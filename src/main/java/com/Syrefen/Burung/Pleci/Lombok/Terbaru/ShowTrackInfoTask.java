/*
 * Runnable that replaces dialog 3 on the owner with dialog 2, first clearing the pending
 * track-info task and item and resetting the scroll position to zero.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class ShowTrackInfoTask
  implements Runnable
{
  final Audio322865 owner;
  final AudioItem item;

  ShowTrackInfoTask(Audio322865 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoItem = null;
    // Only the title and description come from the item; every other field is blanked.
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    // All track fields are assigned before showDialog so dialog 2 is built from the new values.
    this.owner.showDialog(2);
  }
}
