package com.nordedex.utilities;

import java.awt.EventQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Watches the Swing event thread: a task is posted to it every second, and if one hasn't run after the hang
 * time, the listener is told the event thread hangs (with its stack); it is told again when it recovers.
 */
public class HangChecker {

    /** Told about hangs of the event thread. */
    public interface Listener {
        /**
         * @param hangTimeMessage how long the event thread hasn't responded, and what it is doing
         */
        void onHang(String hangTimeMessage);

        void onHangEnded();
    }

    private static final long POLL_MILLIS = 1000;

    private final long hangMillis;
    private final Listener listener;
    private final AtomicLong lastResponse = new AtomicLong();
    private volatile boolean enabled = false;
    private Thread thread;

    /**
     * @param hangMillis how long the event thread may not respond before it counts as hung
     */
    public HangChecker(long hangMillis, Listener listener) {
        this.hangMillis = hangMillis;
        this.listener = listener;
    }

    /**
     * Starts or stops watching.
     */
    public synchronized void setEnabled(boolean enable) {
        enabled = enable;
        if (enable && (thread == null || !thread.isAlive())) {
            lastResponse.set(System.currentTimeMillis());
            thread = new Thread(this::watch, "Hang checker");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Waits for the watching thread to end after {@link #setEnabled(boolean)} with false.
     *
     * @return true if it ended within the time
     */
    public boolean awaitTermination(int timeoutMillis) {
        Thread watcher;
        synchronized (this) {
            watcher = thread;
        }
        if (watcher == null) {
            return true;
        }
        try {
            watcher.join(timeoutMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !watcher.isAlive();
    }

    private void watch() {
        boolean hung = false;
        while (enabled) {
            EventQueue.invokeLater(() -> lastResponse.set(System.currentTimeMillis()));
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            long silence = System.currentTimeMillis() - lastResponse.get();
            if (silence >= hangMillis && !hung) {
                hung = true;
                listener.onHang(describeHang(silence));
            } else if (silence < hangMillis && hung) {
                hung = false;
                listener.onHangEnded();
            }
        }
        if (hung) {
            listener.onHangEnded();
        }
    }

    private String describeHang(long silenceMillis) {
        StringBuilder message = new StringBuilder("The event thread has not responded for ")
                .append(TimeUnit.MILLISECONDS.toSeconds(silenceMillis)).append(" seconds")
                .append(HangWatcher.isApplicationActive() ? " while the program was in use" : " while the program was in the background")
                .append('\n');
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("AWT-EventQueue")) {
                message.append('"').append(t.getName()).append("\" ").append(t.getState()).append('\n');
                for (StackTraceElement element : t.getStackTrace()) {
                    message.append("\tat ").append(element).append('\n');
                }
            }
        }
        return message.toString();
    }
}
