package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322868$16 implements MetadataTask.ItemCallback {

	final Audio322868 outer;
	final AudioItem item;

	Audio322868$16(Audio322868 msab, AudioItem ai) {
		outer = msab;
		item = ai;
	}

	@Override
	public final void onMetadata(StreamMetadata meta) {
		outer.showTrackInfo(item, meta);
	}

	/**
	 * Only error codes -3 and -1 keep the failed stream's url in lastBadHtml; other codes are ignored.
	 */
	@Override
	public final void onError(String html, int error) {
		switch (error) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
