package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class TrackInfoItemCallback
		implements MetadataTask.ItemCallback {
	final Audio322866 audio;
	final AudioItem item;

	TrackInfoItemCallback(Audio322866 ma, AudioItem ai) {
		audio = ma;
		item = ai;
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the failed stream's url. Other errors are dropped.
		if ((code == -3) || (code == -1)) {
			audio.lastBadHtml = html;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata meta) {
		audio.showTrackInfoDialog(item, meta);
	}
}
