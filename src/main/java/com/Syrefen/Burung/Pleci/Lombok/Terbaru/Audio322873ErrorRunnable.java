/*
 * Runnable that, when run, removes dialog 3 from the Audio322873 activity and shows a long toast
 * with the unable_to_get_track_info message.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class Audio322873ErrorRunnable implements Runnable {
		final Audio322873 audio;

		Audio322873ErrorRunnable(final Audio322873 activity) {
			this.audio = activity;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
