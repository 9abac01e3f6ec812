package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class MetadataCallback
  implements MetadataTask.ItemCallback
{
  final Audio322865 owner;
  final AudioItem item;

  MetadataCallback(Audio322865 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    this.owner.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String stream, int errorCode) {
    // Only these two codes record the stream as failed; other error codes are ignored.
    if ((errorCode == MetadataTask.ERROR_BAD_PAGE) || (errorCode == MetadataTask.ERROR_UNREADABLE)) {
      this.owner.failedStream = stream;
    }
  }
}
