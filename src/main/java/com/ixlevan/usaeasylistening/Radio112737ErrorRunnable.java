/*
 * Removes dialog 3, the progress dialog for fetching track info, then shows a long toast saying
 * the track info could not be fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112737ErrorRunnable implements Runnable {
    final Radio112737 outer;

    Radio112737ErrorRunnable(Radio112737 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3); // "getting track info" dialog
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
