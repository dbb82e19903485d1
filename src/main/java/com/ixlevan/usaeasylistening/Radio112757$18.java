package com.ixlevan.usaeasylistening;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
final class Radio112757$18 implements Runnable
{
    final Radio112757  s$0;
    
    Radio112757$18(Radio112757 s) {
        super();
        this.s$0 = s;
    }
    
    @Override
    public final void run() {
        s$0.removeDialog(3);
        Toast.makeText(s$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
