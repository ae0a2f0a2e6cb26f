package com.nordedex.geneious.publicapi.utilities;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

/**
 * Runs tasks on the Swing event thread after a short delay, each task at most once per scheduling: adding a task
 * that is already waiting does not run it twice. Used to coalesce many changes into one refresh or save.
 */
public final class CallSoon {

    private static final Map<Runnable, Timer> pending = new HashMap<>();

    private CallSoon() {
    }

    /**
     * Runs the task on the event thread as soon as possible, unless it is already waiting to run.
     */
    public static void add(Runnable task) {
        add(task, 0, false);
    }

    /**
     * Runs the task on the event thread after the delay.
     *
     * @param task                  the task; tasks are told apart by identity
     * @param delayMillis           how long to wait before running it
     * @param restartIfAlreadyAdded if the task is already waiting: true to wait the full delay again from now
     *                              (so that it runs once things have settled), false to keep its earlier time
     *                              (so that it runs at least that often while things keep changing)
     */
    public static void add(Runnable task, long delayMillis, boolean restartIfAlreadyAdded) {
        int delay = (int) Math.max(0, Math.min(Integer.MAX_VALUE, delayMillis));
        synchronized (pending) {
            Timer existing = pending.get(task);
            if (existing != null) {
                if (restartIfAlreadyAdded) {
                    existing.setInitialDelay(delay);
                    existing.restart();
                }
                return;
            }
            Timer[] timerHolder = new Timer[1];
            Timer timer = new Timer(delay, e -> {
                boolean stillPending;
                synchronized (pending) {
                    stillPending = pending.get(task) == timerHolder[0];
                    if (stillPending) {
                        pending.remove(task);
                    }
                }
                if (stillPending) {
                    task.run();
                }
            });
            timerHolder[0] = timer;
            timer.setRepeats(false);
            pending.put(task, timer);
            timer.start();
        }
    }

    /**
     * Stops the task from running if it is waiting.
     *
     * @return true if it was waiting to run
     */
    public static boolean cancel(Runnable task) {
        Timer timer;
        synchronized (pending) {
            timer = pending.remove(task);
        }
        if (timer == null) {
            return false;
        }
        timer.stop();
        return true;
    }
}
