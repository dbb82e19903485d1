/*
 * Removes dialog 3 from the activity and shows a long toast saying that the track info could not
 * be fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112772ErrorRunnable
  implements Runnable
{
  final Radio112772 radio;

  Radio112772ErrorRunnable(Radio112772 radio1)
  {
    radio = radio1;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
