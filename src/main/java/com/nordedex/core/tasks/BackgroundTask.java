package com.nordedex.core.tasks;

import com.nordedex.geneious.publicapi.utilities.Logs;

/**
 * A piece of work that runs off the event thread under the {@link TaskManager}, which lists it while it is
 * queued or running (e.g. in the status panel under the service tree).
 */
public abstract class BackgroundTask {

    /**
     * What a task does, as far as the rest of the program needs to know.
     */
    public enum Kind {
        /** any other work */
        GENERAL,
        /** starts a service; the program waits for all of these before it counts as initialized */
        INITIALIZATION
    }

    /**
     * How {@link #execute()} ended.
     */
    public enum Result {
        COMPLETED, INTERRUPTED, FAILED
    }

    protected static final Result COMPLETED = Result.COMPLETED;
    protected static final Result INTERRUPTED = Result.INTERRUPTED;
    protected static final Result FAILED = Result.FAILED;

    private final String name;
    private final String description;
    private final Kind kind;
    private volatile boolean cancelled = false;
    private volatile Result result = null;

    /**
     * @param name        shown to the user, e.g. the name of the service or database it works on
     * @param description what it is doing, e.g. "Initializing"
     * @param kind        what kind of work it is
     */
    protected BackgroundTask(String name, String description, Kind kind) {
        this.name = name;
        this.description = description;
        this.kind = kind;
    }

    /**
     * Does the work. Called once, on a background thread.
     *
     * @return how the work ended
     */
    protected abstract Result execute();

    /**
     * Runs {@link #execute()} unless the task was cancelled before it started, and records its result.
     */
    final void run() {
        if (cancelled) {
            result = INTERRUPTED;
            return;
        }
        try {
            result = execute();
        } catch (RuntimeException | Error e) {
            result = FAILED;
            Logs.severe("Background task '" + name + "' (" + description + ") failed: " + e);
            throw e;
        }
        if (result == FAILED) {
            Logs.warning("Background task '" + name + "' (" + description + ") failed");
        }
    }

    /**
     * Asks the task to stop: it will not start if it hasn't yet.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * @return how the task ended, or null while it hasn't
     */
    public Result getResult() {
        return result;
    }

    @Override
    public String toString() {
        return name + ": " + description;
    }
}
