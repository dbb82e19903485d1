/*
 * When run, removes dialog 3 of the Radio112752 it was built with and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112752ErrorRunnable implements Runnable {
  
  final Radio112752 outer;
  
  Radio112752ErrorRunnable(Radio112752 radio112752) {
    super();
    outer = radio112752;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(
        outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
    .show();
  }
}
