package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

final class Audio322868$18 implements Runnable {

	final Audio322868 outer;
	final AudioItem item;

	Audio322868$18(Audio322868 msab, AudioItem ai) {
		outer = msab;
		item = ai;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
