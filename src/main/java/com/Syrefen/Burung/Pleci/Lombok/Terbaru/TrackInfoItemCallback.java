package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class TrackInfoItemCallback
		implements MetadataTask.ItemCallback {
	final Audio322866 audio;
	final AudioItem item;

	TrackInfoItemCallback(Audio322866 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep the failed stream's url. Other errors are dropped.
		if ((code == MetadataTask.ERROR_BAD_PAGE) || (code == MetadataTask.ERROR_UNREADABLE)) {
			audio.lastBadHtml = url;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata meta) {
		audio.showTrackInfoDialog(item, meta);
	}
}
