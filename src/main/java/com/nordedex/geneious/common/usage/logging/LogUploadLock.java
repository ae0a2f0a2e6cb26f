package com.nordedex.geneious.common.usage.logging;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Held while usage log files are uploaded or deleted, so that a file is not deleted while it is being sent.
 */
public final class LogUploadLock {

    private static final ReentrantLock lock = new ReentrantLock();

    private LogUploadLock() {
    }

    /**
     * @param timeoutMillis how long to wait for the lock
     * @return true if the current thread now holds the lock and must {@link #release()} it
     */
    public static boolean tryAcquire(int timeoutMillis) {
        try {
            return lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Releases the lock that the current thread acquired with {@link #tryAcquire(int)}.
     */
    public static void release() {
        lock.unlock();
    }
}
