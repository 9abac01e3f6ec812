/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.widget.Toast;

final class UnableToGetTrackInfoTask
  implements Runnable
{
  final Audio322865 owner;

  UnableToGetTrackInfoTask(Audio322865 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 
      Toast.LENGTH_LONG).show();
  }
}
