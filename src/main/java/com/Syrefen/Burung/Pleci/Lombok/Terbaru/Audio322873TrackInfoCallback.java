/*
 * When track info arrives, it removes dialog 3, clears the task and pending item, and copies the
 * item's title and description plus the track's artist, album and year into the activity. It then
 * shows dialog 2.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322873TrackInfoCallback implements TrackInfoCallback {
		private final Audio322873 audio;
		private final AudioItem item;

		Audio322873TrackInfoCallback(final Audio322873 activity, final AudioItem item) {
			this.audio = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			audio.removeDialog(3);
			audio.clearTrackInfoTask();
			audio.trackInfoTitle = item.title;
			if(trackInfo != null) {
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.resetTrackInfoScroll();
			audio.showingTrackInfo = true;
			audio.clearPendingItem();
			audio.showDialog(2);
		}
	}
