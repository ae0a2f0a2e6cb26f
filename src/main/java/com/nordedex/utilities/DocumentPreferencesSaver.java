package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Saves documents' view preferences in the background, one save at a time, so viewers don't wait for the
 * database; at shutdown {@link #waitUntilSaved()} waits for the saves still queued.
 */
public final class DocumentPreferencesSaver {

    private static final long MAXIMUM_WAIT_SECONDS = 60;

    private static final ExecutorService saver = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Document preferences saver");
        thread.setDaemon(true);
        return thread;
    });

    private DocumentPreferencesSaver() {
    }

    /**
     * Queues a save.
     */
    public static void save(Runnable saveTask) {
        saver.execute(() -> {
            try {
                saveTask.run();
            } catch (RuntimeException e) {
                Logs.warning("Could not save document preferences: " + e.getMessage());
            }
        });
    }

    /**
     * Waits (at most a minute) until the saves queued so far are done.
     */
    public static void waitUntilSaved() {
        Future<?> marker = saver.submit(() -> {
        });
        try {
            marker.get(MAXIMUM_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            Logs.warning("Document preferences still being saved after " + MAXIMUM_WAIT_SECONDS + " seconds");
        } catch (java.util.concurrent.ExecutionException e) {
            Logs.warning("Waiting for document preferences: " + e.getMessage());
        }
    }
}
