/*
 * Runnable that removes a dialog on the Audio322866 host and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class TrackInfoLoadFailed
  implements Runnable
{
  TrackInfoLoadFailed(Audio322866 audio) {
    this.audio = audio;
  }

  final Audio322866 audio;

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  } 
}
