/*
 * Removes the screen's getting-track-info dialog and shows a long toast saying the track info
 * can't be had; it touches the screen's views, so it must run on the main thread.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class MissingTrackInfoItem implements Runnable {
    final Audio322871 activity;

    MissingTrackInfoItem(final Audio322871 activity) {
	super();
	this.activity = activity;
    }

    @Override
    public final void run() {
	activity.removeDialog(Audio322871.DIALOG_GETTING_TRACK_INFO);
	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
