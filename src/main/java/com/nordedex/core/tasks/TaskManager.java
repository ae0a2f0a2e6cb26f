package com.nordedex.core.tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Runs {@link BackgroundTask}s on background threads and keeps the list of those queued or running.
 * Tasks submitted with the same key run one after another, in the order submitted; other tasks run at once.
 */
public final class TaskManager {

    private static final List<BackgroundTask> tasks = new ArrayList<BackgroundTask>();
    private static final Map<BackgroundTask, Future<?>> futures = new IdentityHashMap<BackgroundTask, Future<?>>();
    private static final Map<String, ExecutorService> serialExecutors = new HashMap<String, ExecutorService>();
    private static final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    private static ExecutorService executor = null;

    private TaskManager() {
    }

    /**
     * Queues a task to run at once on its own thread.
     *
     * @param task the task
     */
    public static void submit(BackgroundTask task) {
        submit(task, null);
    }

    /**
     * Queues a task. Tasks with the same key run one after another.
     *
     * @param task the task
     * @param key  tasks with this key run one at a time; null to run the task at once
     */
    public static void submit(final BackgroundTask task, String key) {
        synchronized (tasks) {
            ExecutorService service;
            if (key == null) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool(threadFactory("Background task"));
                }
                service = executor;
            } else {
                service = serialExecutors.get(key);
                if (service == null) {
                    service = Executors.newSingleThreadExecutor(threadFactory("Background tasks " + key));
                    serialExecutors.put(key, service);
                }
            }
            tasks.add(task);
            futures.put(task, service.submit(new Runnable() {
                public void run() {
                    try {
                        task.run();
                    } finally {
                        finished(task);
                    }
                }
            }));
        }
        fireChanged();
    }

    /**
     * Cancels a task and removes it from the list; it stops if it has not started yet.
     *
     * @param task the task
     */
    public static void remove(BackgroundTask task) {
        task.cancel();
        boolean removed;
        synchronized (tasks) {
            Future<?> future = futures.remove(task);
            if (future != null) {
                future.cancel(false);
            }
            removed = tasks.remove(task);
        }
        if (removed) {
            fireChanged();
        }
    }

    /**
     * @return the tasks queued or running, oldest first
     */
    public static List<BackgroundTask> getTasks() {
        synchronized (tasks) {
            return new ArrayList<BackgroundTask>(tasks);
        }
    }

    /**
     * @param kind the kind of task
     * @return the tasks of this kind queued or running, oldest first
     */
    public static List<BackgroundTask> getTasks(BackgroundTask.Kind kind) {
        List<BackgroundTask> result = new ArrayList<BackgroundTask>();
        for (BackgroundTask task : getTasks()) {
            if (task.getKind() == kind) {
                result.add(task);
            }
        }
        return result;
    }

    /**
     * @param listener told (on any thread) whenever a task is added to or leaves the list
     */
    public static void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Cancels every task and stops the task threads. Tasks submitted later run on new threads, as when the plugin
     * system is started again after a full back up.
     */
    public static void shutdown() {
        List<ExecutorService> services = new ArrayList<ExecutorService>();
        synchronized (tasks) {
            for (BackgroundTask task : tasks) {
                task.cancel();
            }
            tasks.clear();
            futures.clear();
            if (executor != null) {
                services.add(executor);
                executor = null;
            }
            services.addAll(serialExecutors.values());
            serialExecutors.clear();
        }
        for (ExecutorService service : services) {
            service.shutdownNow();
        }
        fireChanged();
    }

    private static void finished(BackgroundTask task) {
        boolean removed;
        synchronized (tasks) {
            futures.remove(task);
            removed = tasks.remove(task);
        }
        if (removed) {
            fireChanged();
        }
    }

    private static void fireChanged() {
        ChangeEvent event = new ChangeEvent(TaskManager.class);
        for (ChangeListener listener : listeners) {
            listener.stateChanged(event);
        }
    }

    private static ThreadFactory threadFactory(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + " " + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
