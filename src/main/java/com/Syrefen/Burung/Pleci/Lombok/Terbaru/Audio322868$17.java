package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322868$17 implements TrackInfoCallback {

	final Audio322868 outer;
	final AudioItem item;

	Audio322868$17(Audio322868 msab, AudioItem ai) {
		outer = msab;
		item = ai;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and year
	 * empty; the views are filled before the dialog opens.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
