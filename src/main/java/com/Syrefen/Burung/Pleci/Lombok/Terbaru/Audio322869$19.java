package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class Audio322869$19 implements Runnable
{
    final Audio322869 this$0;

    Audio322869$19 (final Audio322869 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Only dialog 3 is removed; no track-info fields are changed.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
