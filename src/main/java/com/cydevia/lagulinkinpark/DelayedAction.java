package com.cydevia.lagulinkinpark;

import android.os.Handler;
import android.os.Looper;

/** Runs an action every delayMillis on the main thread from when it is started until cancel(). */
final class DelayedAction {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500;
    boolean started;
    final Runnable runnable;

    DelayedAction(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                action.run();
                handler.postDelayed(this, delayMillis);
            }
        };
    }

    void cancel() {
        started = false;
        handler.removeCallbacks(runnable);
    }
}
