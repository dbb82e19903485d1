/*
 * When run, removes dialog 3 on the held Radio112757 and shows a long toast saying track info
 * could not be fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112757ErrorRunnable implements Runnable
{
    final Radio112757  radio;
    
    Radio112757ErrorRunnable(Radio112757 s) {
        super();
        this.radio = s;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
