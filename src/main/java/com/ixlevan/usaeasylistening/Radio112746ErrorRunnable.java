package com.ixlevan.usaeasylistening;

import android.widget.Toast;

// Anonymous class with access to outer class.
final class Radio112746ErrorRunnable implements Runnable {

    Radio112746ErrorRunnable(Radio112746 radio) {
        this.radio = radio;
    }

    // Removes the progress dialog and tells the user that the track info is not available.
    private final Radio112746 radio;

    @Override
    public final void run() {
        // Dialog 3 is removed as on the other paths, but dialog 2 is not shown here.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
