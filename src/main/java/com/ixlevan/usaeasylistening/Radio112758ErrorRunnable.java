/*
 * Runnable that, when run, removes dialog 3 from the held Radio112758 and shows a long toast
 * saying track info could not be fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

// Referenced classes of package com.ixlevan.usaeasylistening:
//            Radio112758

final class Radio112758ErrorRunnable
    implements Runnable
{

    final Radio112758 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio112758ErrorRunnable(Radio112758 radio)
    {
        this.radio = radio;
    }
}
