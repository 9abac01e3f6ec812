package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class Audio322874$19 implements Runnable
{

    Audio322874$19(Audio322874 audio322874toolbar)
    {
        toolbar = audio322874toolbar;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 first so it does not stay open behind the toast.
        toolbar.removeDialog(3);
        Toast.makeText(toolbar, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio322874 toolbar;
}
