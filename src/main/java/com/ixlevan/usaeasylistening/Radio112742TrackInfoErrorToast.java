/*
 * Runnable that removes dialog 3 on the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112742TrackInfoErrorToast implements Runnable {
    final Radio112742 radio;

    Radio112742TrackInfoErrorToast(final Radio112742 radio) {
        this.radio = radio;
    }

    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
