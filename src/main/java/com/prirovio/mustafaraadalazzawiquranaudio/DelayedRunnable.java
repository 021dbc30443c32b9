/*
 * Keeps the repeat loop inside the wrapper runnable, so the running flag and the one queued post
 * together decide whether another run happens.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every delayMillis while running. The owner starts it by posting
 * runnable with delayMillis and setting running; stop() ends it.
 */
final class DelayedRunnable {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis;
    boolean running;
    final Runnable runnable;

    /**
     * Repeats task every 500 ms.
     */
    DelayedRunnable(final Runnable task) {
        this.delayMillis = 500;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task, so a stop() called from inside the task ends the loop
                // without posting again.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    /**
     * Takes away the pending run and ends the repeats.
     */
    void stop() {
        running = false;
        // Clearing running alone would still let a post already queued run once; removing it ends
        // the loop at once.
        handler.removeCallbacks(runnable);
    }
}
