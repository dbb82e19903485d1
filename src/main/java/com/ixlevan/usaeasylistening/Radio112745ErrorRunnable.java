/*
 * Removes dialog 3 from the radio and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112745ErrorRunnable implements Runnable {
    Radio112745ErrorRunnable(Radio112745 radio112745) {
        radio = radio112745;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio112745 radio;
}
