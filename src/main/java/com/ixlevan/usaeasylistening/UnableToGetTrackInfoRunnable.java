/*
 * Runnable that removes a dialog from the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio112756 radio;

    UnableToGetTrackInfoRunnable(Radio112756 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
