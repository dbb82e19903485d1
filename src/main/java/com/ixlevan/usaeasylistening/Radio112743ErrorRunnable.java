/*
 * When run, removes dialog 3 from the stored Radio112743, which is also the toast's context, and
 * shows a long unable-to-get-track-info toast.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112743ErrorRunnable implements Runnable {
    final Radio112743 radio;

    Radio112743ErrorRunnable(Radio112743 radio112743) {
        this.radio = radio112743;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is dismissed first. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
