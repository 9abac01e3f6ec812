package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class Audio322862$19
implements Runnable {
    final Audio322862 this$0;
    Audio322862$19(Audio322862 this$0) {
        this.this$0 = this$0;
    }
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
