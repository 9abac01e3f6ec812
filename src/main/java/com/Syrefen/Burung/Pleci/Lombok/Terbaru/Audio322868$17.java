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
		Audio322868.resetTrackInfo(outer);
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
		Audio322868.populateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoMenu();
		outer.showDialog(2);
	}
}
