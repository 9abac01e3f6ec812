/*
 * Opens the track-info dialog from an item's own title and description. It removes dialog 3,
 * clears the pending task and item, blanks the other fields, resets the scroll, marks the info as
 * showing and shows dialog 2.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322873FallbackRunnable implements Runnable {
		private final Audio322873 audio;
		private final AudioItem item;
		Audio322873FallbackRunnable(final Audio322873 activity, final AudioItem item) {
			this.audio = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.clearTrackInfoTask();
			audio.clearPendingItem();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.resetTrackInfoScroll();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
