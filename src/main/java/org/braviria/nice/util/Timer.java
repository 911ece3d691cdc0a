/*
 * Runs a Runnable after a delay, once or repeatedly, on a Handler tied to the Looper of the thread
 * that creates the Timer, so that thread must have a Looper. Scheduling begins in the constructor.
 * stop removes every pending post of the handler, and restart schedules again with the same
 * runnable, delay and repeat setting.
 */
package org.braviria.nice.util;

import android.os.Handler;

public class Timer {
    private Handler handler = new Handler();
    private Runnable runnable;
    private long delay;
    private boolean repeat;
    private boolean stopped;

    public Timer(Runnable runnable, long delay, boolean repeat) {
        this.runnable	= runnable;
        this.delay 		= delay;
        this.repeat		= repeat;
        start();
    }

    private void start() {
        if (repeat) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    runnable.run();
                    // The wrapper posts itself again after each run, so the time between starts is
                    // the delay plus the time the runnable takes.
                    handler.postDelayed(this, delay);
                }
            }, delay);
        } else {
            handler.postDelayed(runnable, delay);
        }
        stopped = false;
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        stopped = true;
    }

    /**
     * Runs the task at once on the caller's thread and leaves any pending schedule as it is.
     */
    public void fire() {
        runnable.run();
    }

    public void restart() {
        stop();
        start();
    }

    public boolean isStopped() {
        return stopped;
    }
}
