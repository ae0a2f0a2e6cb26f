package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Processes items that are added one by one on background threads, in batches.
 * <p>
 * Items wait in a queue until more than {@link #setThresholdToStartThreads(int) a threshold} are waiting; then
 * worker threads start (at least the minimum number, more up to the maximum while the queue grows) and take up
 * to batch size items at a time. {@link #waitForCompletion()} processes what is left and waits for the workers.
 * The first failure is thrown from the next {@link #add} or from {@link #waitForCompletion()}.
 *
 * @param <T> the type of the items
 */
public abstract class MultiThreadedProcessingSystem<T> {

    private final String name;
    private final int minThreads;
    private final int maxThreads;
    private final int batchSize;

    private final Deque<T> queue = new ArrayDeque<>();
    private int thresholdToStartThreads;
    private int runningThreads = 0;
    private int threadCounter = 0;
    private DocumentOperationException failure;

    /**
     * @param name       the name of the worker threads
     * @param minThreads how many workers to start at least, once processing starts
     * @param maxThreads how many workers may run at most
     * @param batchSize  how many items a worker takes at a time
     */
    protected MultiThreadedProcessingSystem(String name, int minThreads, int maxThreads, int batchSize) {
        if (minThreads < 1 || maxThreads < minThreads || batchSize < 1) {
            throw new IllegalArgumentException("minThreads=" + minThreads + " maxThreads=" + maxThreads + " batchSize=" + batchSize);
        }
        this.name = name;
        this.minThreads = minThreads;
        this.maxThreads = maxThreads;
        this.batchSize = batchSize;
        this.thresholdToStartThreads = batchSize;
    }

    /**
     * Processes one item.
     */
    protected abstract void process(Object item) throws DocumentOperationException;

    /**
     * Processes a batch of items taken from the queue together; by default each with {@link #process(Object)}.
     */
    protected void batchProcess(List<T> items) throws DocumentOperationException {
        for (T item : items) {
            process(item);
        }
    }

    /**
     * Worker threads start once more than this many items are waiting.
     */
    public synchronized void setThresholdToStartThreads(int threshold) {
        this.thresholdToStartThreads = threshold;
        startWorkersIfNeeded(false);
    }

    /**
     * Queues an item for processing.
     *
     * @throws DocumentOperationException if processing an earlier item failed
     */
    public synchronized void add(T item) throws DocumentOperationException {
        throwFailure();
        queue.addLast(item);
        startWorkersIfNeeded(false);
    }

    /**
     * Processes all queued items and waits until every worker has finished.
     *
     * @throws DocumentOperationException the first failure while processing
     */
    public synchronized void waitForCompletion() throws DocumentOperationException {
        startWorkersIfNeeded(true);
        while (runningThreads > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new DocumentOperationException("Interrupted while waiting for " + name, e);
            }
        }
        throwFailure();
    }

    private void throwFailure() throws DocumentOperationException {
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Must hold the lock.
     */
    private void startWorkersIfNeeded(boolean evenBelowThreshold) {
        if (queue.isEmpty() || (!evenBelowThreshold && queue.size() <= thresholdToStartThreads)) {
            return;
        }
        int wanted = Math.max(minThreads, (queue.size() + batchSize - 1) / batchSize);
        wanted = Math.min(maxThreads, wanted);
        while (runningThreads < wanted) {
            runningThreads++;
            Thread worker = new Thread(this::work, name + "-" + (++threadCounter));
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void work() {
        try {
            while (true) {
                List<T> batch = new ArrayList<>(batchSize);
                synchronized (this) {
                    while (batch.size() < batchSize && !queue.isEmpty()) {
                        batch.add(queue.removeFirst());
                    }
                    if (batch.isEmpty() || failure != null) {
                        return;
                    }
                }
                try {
                    batchProcess(batch);
                } catch (DocumentOperationException e) {
                    recordFailure(e);
                } catch (RuntimeException | Error e) {
                    recordFailure(new DocumentOperationException(e.getMessage(), e));
                }
            }
        } finally {
            synchronized (this) {
                runningThreads--;
                notifyAll();
            }
        }
    }

    private synchronized void recordFailure(DocumentOperationException e) {
        if (failure == null) {
            failure = e;
        }
    }
}
