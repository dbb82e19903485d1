/*
 * When run, removes dialog 3 from its Radio112751 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112751ErrorRunnable implements Runnable 
{
    final Radio112751 radio;

    Radio112751ErrorRunnable(Radio112751 radio2) 
    {
        this.radio = radio2;
    }

    @Override
    public final void run() 
    {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
