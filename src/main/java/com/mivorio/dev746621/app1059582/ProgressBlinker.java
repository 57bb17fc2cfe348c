package com.mivorio.dev746621.app1059582;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second, from reset() until stop(); used to blink a label. */
final class ProgressBlinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    ProgressBlinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks afresh, dropping any that are pending. */
    void reset() {
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
