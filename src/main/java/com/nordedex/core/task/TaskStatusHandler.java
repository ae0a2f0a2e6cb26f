package com.nordedex.core.task;

/**
 * Shows the state of a task running in the background (e.g. in a status bar) and is told how it ends.
 */
public interface TaskStatusHandler {
    /**
     * @param message what the task is doing now
     */
    void showBusyMessage(String message);

    /**
     * The task has finished successfully.
     *
     * @param successMessage what to show now
     */
    void succeed(String successMessage);

    /**
     * The task has failed.
     *
     * @param failureMessage why
     */
    void fail(String failureMessage);

    /**
     * The task was stopped before it finished.
     */
    void cancel();
}
