package com.ixlevan.usaeasylistening;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second between {@link #start()} and {@link #stop()}.
 */
public class BlinkTimer {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
