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
    Audio322865.access$5100(this.owner);
    Audio322865.access$5300(this.owner);
    // Only the title and path come from the item; every other field is blanked.
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackComment = "";
    this.owner.trackPath = this.item.path;
    Audio322865.access$4900(this.owner);
    this.owner.trackInfoPending = true;
    this.owner.showDialog(2);
  }
}
