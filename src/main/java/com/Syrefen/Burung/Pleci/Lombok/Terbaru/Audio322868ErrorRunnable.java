/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class Audio322868ErrorRunnable implements Runnable {

	final Audio322868 activity;

	Audio322868ErrorRunnable(Audio322868 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
