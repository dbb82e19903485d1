/*
 * Closes dialog 3 on the radio activity and shows a long toast saying track info is unavailable.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112754ErrorRunnable implements Runnable {
  final Radio112754 radio;

  Radio112754ErrorRunnable(Radio112754 r) {
    radio = r;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
