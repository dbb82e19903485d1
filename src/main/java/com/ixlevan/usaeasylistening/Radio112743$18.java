package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112743$18 implements Runnable {
    final Radio112743 this$0;

    Radio112743$18(Radio112743 radio112743) {
        this.this$0 = radio112743;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is dismissed first. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
