package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class Audio322861ErrorRunnable
implements Runnable {
    final Audio322861 activity;
    Audio322861ErrorRunnable(Audio322861 activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
