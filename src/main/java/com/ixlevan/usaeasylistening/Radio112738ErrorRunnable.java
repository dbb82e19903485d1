/*
 * Runnable that removes dialog 3 on the Radio112738 activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112738ErrorRunnable implements Runnable {
    private final Radio112738 owner;
    Radio112738ErrorRunnable(final Radio112738 radio)
    {
        this.owner = radio;
    }
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(
        owner,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG
        ).show();
    }
}
