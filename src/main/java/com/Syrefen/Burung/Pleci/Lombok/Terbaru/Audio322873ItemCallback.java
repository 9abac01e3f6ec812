/*
 * Bound to one AudioItem, it passes each metadata result with that item to showTrackInfoDialog and
 * records the URL of some failures.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322873ItemCallback implements MetadataTask.ItemCallback {
		private final Audio322873 audio;
		private final AudioItem item;

		Audio322873ItemCallback(final Audio322873 activity, final AudioItem item) {
			this.audio = activity;
			this.item = item;
		}

		@Override
		public final void onMetadata(final StreamMetadata result) {
			audio.showTrackInfoDialog(item, result);
		}

		@Override
		public final void onError(final String url, int error) {
			// Only bad-page and unreadable errors store the URL in lastBadHtml; any other error
			// code is ignored.
			switch(error) {
				case MetadataTask.ERROR_BAD_PAGE:
				case MetadataTask.ERROR_UNREADABLE:
					audio.lastBadHtml = url;
					break;
			}
		}
	}
