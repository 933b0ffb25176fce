package com.cyrevik.Adel_Ryyan;

import android.os.Handler;

/**
 * Runs an action every interval while running is set.
 */
public class BlinkController {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    /**
     * Runs the given action and posts itself again while running
     */
    final Runnable runnable;

    public BlinkController(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) handler.postDelayed(this, interval);
            }
        };
    }
}
