package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class Audio322863$19 implements Runnable {
    final Audio322863 this$0;

    Audio322863$19(Audio322863 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
