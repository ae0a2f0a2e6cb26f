/*
 * Batches tasks for the Swing event thread: enqueue adds to a locked list, then drains it at once
 * if already on that thread, or schedules the drain with invokeLater.
 */
package com.nordedex.iseek.application;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class EdtRunQueue {

    private final List<Runnable> pendingTasks = new ArrayList<Runnable>();

    private Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            // Copies and clears the list under the lock, then runs the tasks outside it, so a task
            // can enqueue more without blocking on the lock.
            List<Runnable> control;
            synchronized (pendingTasks) {
                control = new ArrayList<Runnable>(pendingTasks);
                pendingTasks.clear();
            }

            for(Runnable r : control) {
                r.run();
            }
        }
    };

    public void enqueue(Runnable r) {
        synchronized (pendingTasks) {
            pendingTasks.add(r);
        }

        if(SwingUtilities.isEventDispatchThread()) {
            drainTask.run();
        } else {
            SwingUtilities.invokeLater(drainTask);
        }
    }
}
