package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

/**
 * A thread class which repeatedly executes a Runnable.
 *
 */
public final class TimerThread extends Thread {
    private final long periodMillis;
    private final Runnable task;

    /** creates a new thread */
    public TimerThread(long periodMillis, Runnable task) {
        super("App-Timer-Thread");
        this.periodMillis = periodMillis;
        this.task = task;
    }

    /** loops forever, performing the runnable at the desired interval */
    @Override
    public void run() {
        try {
            sleep(periodMillis / 2);
        } catch (InterruptedException e) {
            // do nothing
        }
        while (true) {
            task.run();
            long checkpoint, startTime, targetTime;
            checkpoint = startTime = SystemUtilities.milliTime();
            targetTime = startTime + periodMillis;
            do {
                try {
                    sleep(10 + targetTime - checkpoint);
                } catch (InterruptedException e) {
                    // do nothing
                }
                checkpoint = SystemUtilities.milliTime();
                if (checkpoint < startTime) {
                    // clock must have been set back - reset target time
                    targetTime = checkpoint;
                }
            } while (checkpoint < targetTime);
        }
    }
}
