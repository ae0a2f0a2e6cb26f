package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the clients of licence libraries (FlexNet, the Zalravio KeyServer): a call into such a library may hang,
 * so it runs in a thread of its own and is given up after a time limit.
 */
public class LicenseApiConnection {

    /**
     * One call into a licence library.
     */
    public abstract static class ApiCall<T> {
        /**
         * Makes the call.
         *
         * @throws LicenseApiCallException wrapping the library's error
         */
        protected abstract T call() throws LicenseApiCallException;

        /**
         * Undoes a call that completed after it was given up, e.g. returns a licence that arrived too late.
         * Most calls leave nothing to undo, so by default this does nothing.
         */
        protected void rollback() throws LicenseApiCallException {
        }
    }

    /**
     * A call into a licence library failed; the cause is the library's error.
     */
    public static class LicenseApiCallException extends Exception {
        public LicenseApiCallException(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }

    /**
     * A call into a licence library did not complete in time.
     */
    public static class TimeoutException extends Exception {
        public TimeoutException(String message) {
            super(message);
        }
    }

    /**
     * Makes a call in a new thread and waits for it at most timeoutMillis.
     *
     * @param call          the call
     * @param description   what the call does, completing "Performing license API call to ..."
     * @param timeoutMillis how long to wait
     * @param quiet         true to only log a timeout; false to also tell the user
     * @return what the call returned
     * @throws LicenseApiCallException if the call failed
     * @throws TimeoutException        if the call did not complete in time; if it completes later it is rolled back
     */
    protected static <T> T performInNewThread(final ApiCall<T> call, final String description, long timeoutMillis, boolean quiet)
            throws LicenseApiCallException, TimeoutException {
        final Object lock = new Object();
        final Object[] result = new Object[1];
        final Throwable[] failure = new Throwable[1];
        final AtomicBoolean finished = new AtomicBoolean(false);
        final AtomicBoolean givenUp = new AtomicBoolean(false);
        Thread thread = new Thread("License API call to " + description) {
            @Override
            public void run() {
                Object value = null;
                Throwable error = null;
                try {
                    value = call.call();
                } catch (Throwable e) {
                    error = e;
                }
                synchronized (lock) {
                    result[0] = value;
                    failure[0] = error;
                    finished.set(true);
                    lock.notifyAll();
                }
                if (givenUp.get() && error == null) {
                    try {
                        call.rollback();
                    } catch (LicenseApiCallException e) {
                        Logs.warning("Could not undo the license API call to " + description + " that completed too late: " + e.getMessage());
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();

        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (!finished.get()) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    givenUp.set(true);
                    break;
                }
                try {
                    lock.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    givenUp.set(true);
                    break;
                }
            }
        }
        if (givenUp.get()) {
            String message = "Timed out trying to " + description + " (" + timeoutMillis / 1000 + " seconds).";
            Logs.warning(message);
            if (!quiet) {
                Dialogs.showMessageDialog(message, "License Server Not Responding", null, Dialogs.DialogIcon.WARNING);
            }
            throw new TimeoutException(message);
        }
        Throwable error = failure[0];
        if (error instanceof LicenseApiCallException) {
            throw (LicenseApiCallException) error;
        }
        if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
