package com.nordedex.core.download;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds back work that loads or downloads documents in bulk until the program is ready for it, i.e. until the
 * main window has finished initialising (see {@link com.nordedex.core.init.Initializer}).
 */
public final class DownloadManager {
    private static final List<Runnable> waiting = new ArrayList<Runnable>();
    private static boolean ready = false;

    private DownloadManager() {
    }

    /**
     * Runs the task now, on this thread, if the program is ready; else runs it on the thread that makes the
     * program ready.
     */
    public static void invokeWhenReady(Runnable task) {
        synchronized (waiting) {
            if (!ready) {
                waiting.add(task);
                return;
            }
        }
        task.run();
    }

    /**
     * Marks the program ready and runs the tasks that were waiting for it, in the order they were given.
     */
    public static void setReady() {
        List<Runnable> tasks;
        synchronized (waiting) {
            if (ready) {
                return;
            }
            ready = true;
            tasks = new ArrayList<Runnable>(waiting);
            waiting.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
