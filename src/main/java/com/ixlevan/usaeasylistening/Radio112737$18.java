package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112737$18 implements Runnable {
    final Radio112737 outer;

    Radio112737$18(Radio112737 this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        outer.removeDialog(3); // "getting track info" dialog
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
