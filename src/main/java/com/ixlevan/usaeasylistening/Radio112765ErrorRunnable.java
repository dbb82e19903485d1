/*
 * Deals with a failed track info fetch for Radio112765 by removing dialog 3 and showing a long
 * unable_to_get_track_info toast.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112765ErrorRunnable
   implements Runnable
{
      final Radio112765 radio;
      
      Radio112765ErrorRunnable(Radio112765 radio1)
      {
          radio = radio1;
      }
      
      @Override
      public final void run()
      {
          radio.removeDialog(3);
          Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
}
