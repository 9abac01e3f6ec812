/*
 * Runnable that, when run, closes dialog 3 on the Audio322874 activity it holds and shows a long
 * toast saying track info could not be fetched.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class Audio322874ErrorRunnable implements Runnable
{

    Audio322874ErrorRunnable(Audio322874 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 first so it does not stay open behind the toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio322874 activity;
}
