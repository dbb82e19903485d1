/*
 * Removes dialog 3 from the Radio112759 given at construction, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112759ErrorRunnable
    implements Runnable
{

    final Radio112759 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio112759ErrorRunnable(Radio112759 radio112759)
    {
        radio = radio112759;
    }
}
