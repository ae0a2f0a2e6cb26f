package com.nordedex.geneious.publicapi.utilities;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Running code on the Swing event thread, and sleeping.
 */
public final class ThreadUtilities {

    /**
     * What the program provides at start-up.
     */
    public interface Implementation {
        /**
         * @return the stack traces of all live threads, as text
         */
        String getAllThreadStackTraces();
    }

    private static volatile Implementation implementation;

    private ThreadUtilities() {
    }

    /**
     * Called once at start-up by the program.
     */
    public static void setImplementation(Implementation implementation) {
        ThreadUtilities.implementation = implementation;
    }

    /**
     * Runs the task on the Swing event thread: now if this is that thread, else later, without waiting.
     */
    public static void invokeNowOrLater(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            EventQueue.invokeLater(runnable);
        }
    }

    /**
     * Runs the task on the Swing event thread later, even if this is that thread.
     */
    public static void invokeLater(Runnable runnable) {
        EventQueue.invokeLater(runnable);
    }

    /**
     * Runs the task on the Swing event thread and waits for it to finish, as {@link EventQueue#invokeAndWait(Runnable)}.
     * Must not be called on the event thread.
     */
    public static void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException {
        EventQueue.invokeAndWait(runnable);
    }

    /**
     * Runs the task on the Swing event thread: now if this is that thread, else waits for it to run there.
     * An exception of the task is thrown again here.
     */
    public static void invokeNowOrWait(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            EventQueue.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for the event thread", e);
        } catch (InvocationTargetException e) {
            throw asUnchecked(e.getCause());
        }
    }

    /**
     * Calls the task on the Swing event thread: now if this is that thread, else waits for it to run there.
     *
     * @return what the task returned
     */
    public static <T> T invokeNowOrWait(Callable<T> callable) {
        AtomicReference<T> result = new AtomicReference<>();
        invokeNowOrWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                throw asUnchecked(e);
            }
        });
        return result.get();
    }

    /**
     * Sleeps without throwing InterruptedException.
     *
     * @return true if it slept the whole time, false if the thread was interrupted (the interrupt flag stays set)
     */
    public static boolean sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static RuntimeException asUnchecked(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        return new RuntimeException(throwable);
    }
}
