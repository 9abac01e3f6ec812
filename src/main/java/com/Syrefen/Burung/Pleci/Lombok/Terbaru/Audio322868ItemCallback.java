/*
 * Callback that ties one activity to one item for a stream metadata lookup. Metadata goes,
 * together with that item, to the activity's showTrackInfo. onError only records the failing url
 * and touches no dialog.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322868ItemCallback implements MetadataTask.ItemCallback {

	final Audio322868 activity;
	final AudioItem item;

	Audio322868ItemCallback(Audio322868 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata meta) {
		activity.showTrackInfo(item, meta);
	}

	/**
	 * Only these two error codes keep the failed stream's url in lastBadHtml; other codes are ignored.
	 */
	@Override
	public final void onError(String url, int error) {
		switch (error) {
		case MetadataTask.ERROR_BAD_PAGE:
		case MetadataTask.ERROR_UNREADABLE:
			activity.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
