/*
 * Removes dialog 3 on the radio and then shows the unable_to_get_track_info string in a long
 * toast.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

/*
 * Class com.ixlevan.usaeasylistening.Radio112750...
 *
 * Nested class 18...
 */
final class Radio112750ErrorRunnable implements Runnable {

    final Radio112750 radio;

    Radio112750ErrorRunnable(Radio112750 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
