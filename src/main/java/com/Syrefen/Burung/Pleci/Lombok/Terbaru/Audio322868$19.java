package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class Audio322868$19 implements Runnable {

	final Audio322868 outer;

	Audio322868$19(Audio322868 msab) {
		outer = msab;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
