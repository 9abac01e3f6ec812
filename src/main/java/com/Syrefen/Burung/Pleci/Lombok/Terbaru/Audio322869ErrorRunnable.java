/*
 * Runnable for a failed lookup: it removes dialog 3 from the activity and shows a long toast
 * saying the track info could not be fetched.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class Audio322869ErrorRunnable implements Runnable
{
    final Audio322869 activity;

    Audio322869ErrorRunnable (final Audio322869 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Only dialog 3 is removed; no track-info fields are changed.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
