/*
 * Handles a failed track info fetch for Radio112763 by removing dialog 3 and showing a long
 * unable_to_get_track_info toast.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112763ErrorRunnable implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio112763 outer;

    Radio112763ErrorRunnable(Radio112763 radio112763)
    {
        outer = radio112763;
    }
}
