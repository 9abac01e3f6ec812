package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class Audio322863ErrorRunnable implements Runnable {
    final Audio322863 activity;

    Audio322863ErrorRunnable(Audio322863 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
