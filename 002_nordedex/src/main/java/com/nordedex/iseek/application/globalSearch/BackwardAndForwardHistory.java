/*
 * Keeps a browser-style back and forward history of search views, where each entry names a service
 * and may carry a set of document URNs. record is called when a view is shown and pushes it onto
 * the back stack, whose top is always the current view; it collapses duplicates and clears the
 * forward stack when a genuinely new view arrives. The go methods move entries between the two
 * stacks, skipping views that count as identical, then call openEntry, which sets pendingKey so
 * that further navigation is refused until record sees that key or the opening fails. A read-write
 * lock guards both stacks; the go methods hold the write lock while calling the can methods, which
 * take the read lock reentrantly.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.Logs;

import com.nordedex.iseek.application.globalSearch.NavigationHistory.HistoryEntry;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BackwardAndForwardHistory {
    /**
     * The top of backStack (peek) is the current view. Each stack keeps at most 30 entries, and a
     * push onto a full stack drops the oldest entry at the bottom.
     */
    private final Deque<HistoryEntry> backStack = new BoundedArrayDeque<>(30);
    private final Deque<HistoryEntry> forwardStack = new BoundedArrayDeque<>(30);

    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    // Key of the entry currently being opened, null when no navigation is pending
    private volatile String pendingKey;

    /**
     * Waits up to one minute for the write lock and silently drops the entry if the lock isn't
     * obtained. Example: the top entry is service S with no URNs and S with URNs arrives, so the
     * top is replaced and the forward stack is kept; an entry for another service T is pushed and
     * clears the forward history.
     */
    void record(HistoryEntry searchEntry) {
        try {
            if (this.writeLock.tryLock(1, TimeUnit.MINUTES)) {
                try {
                    if (pendingKey != null && pendingKey.equals(searchEntry.getKey())) {
                        // The pending navigation has reached this entry
                        pendingKey = null;
                    }

                    HistoryEntry lastEntry = backStack.isEmpty() ? null : backStack.peek();
                    if (lastEntry == null) {
                        backStack.push(searchEntry);
                    } else if (lastEntry.matches(searchEntry)) {
                        // Do nothing, don't add a duplicate
                    } else if (!lastEntry.getUrns().isEmpty() && searchEntry.getUrns().isEmpty() && lastEntry.hasSameService(searchEntry)) {
                        // Do nothing, keep the version with document URNs
                    } else if (lastEntry.getUrns().isEmpty() && !searchEntry.getUrns().isEmpty() && lastEntry.hasSameService(searchEntry)) {
                        // Replace the last entry with the version that has document URNs
                        backStack.pop();
                        backStack.push(searchEntry);
                    } else {
                        backStack.push(searchEntry);
                        // Opening a new branch of navigation makes the forward entries stale, and
                        // clearing pendingKey unblocks navigation even when the arriving view
                        // wasn't the pending one.
                        forwardStack.clear();
                        pendingKey = null;
                    }
                } finally {
                    this.writeLock.unlock();
                }
            }
        } catch (InterruptedException exception) {
            Logs.warning("Adding to view history is interrupted: " + exception.getMessage());
            // Restores the interrupt flag so the calling thread can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /** Traverses one step backward through the view history */
    void goBack() {
        // tryLock without a timeout drops the request when another thread holds the lock, instead
        // of making the caller wait.
        if (writeLock.tryLock()) {
            try {
                // While an opened entry has not yet been recorded, navigation is ignored so the
                // stacks don't drift away from what the UI shows.
                if (pendingKey != null) {
                    return;
                }
                // canGoBack takes the read lock while this thread holds the write lock, which
                // ReentrantReadWriteLock allows.
                if(!canGoBack()) {
                    return;
                }
                HistoryEntry searchEntry = backStack.pop();
                forwardStack.push(searchEntry);

                // Skip over identical views
                while (!backStack.isEmpty()) {
                    HistoryEntry previous = backStack.peek();
                    // An entry counts as identical when it has no URNs and the same service, or
                    // has URNs and matches. canGoBack uses the same test, so a differing entry
                    // exists and the loop reaches openEntry. Example: back stack top-first [S with
                    // URNs, S empty, T]: S with URNs and then S empty go to forward, and T is
                    // opened.
                    if ((previous.getUrns().isEmpty() && previous.hasSameService(searchEntry)) || !previous.getUrns().isEmpty() && previous.matches(searchEntry)) {
                        forwardStack.push(backStack.pop());
                    } else {
                        // The opened entry stays on top of backStack as the new current view.
                        openEntry(previous);
                        return;
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Checks whether the user can navigate "back" to a different page.
     *
     * @return true if going back takes the user to a different page.
     */
    boolean canGoBack() {
        try {
            readLock.lock();
            // A single entry is only the current view, so there is nothing to go back to.
            if (backStack.size() <= 1) {
                return false;
            }
            Iterator<HistoryEntry> iterator = backStack.iterator();
            HistoryEntry first = iterator.next();
            while (iterator.hasNext()) {
                HistoryEntry previous = iterator.next();
                if ((previous.getUrns().isEmpty() && !previous.hasSameService(first)) || !previous.getUrns().isEmpty() && !previous.matches(first)) {
                    return true;
                }
            }

            return false;
        } finally {
            readLock.unlock();
        }
    }

    /** Traverses backward through the view history until a page different from the current one is reached */
    void goBackUntilDifferent() {
        // Unlike goBack, this skips every entry with the current service whatever its URNs, so it
        // jumps to the previous service rather than the previous search.
        if (writeLock.tryLock()) {
            try {
                if (pendingKey != null) {
                    return;
                }
                if(!canGoBackUntilDifferent()) {
                    return;
                }
                HistoryEntry current = backStack.pop();
                forwardStack.push(current);

                while (!backStack.isEmpty()) {
                    HistoryEntry previous = backStack.peek();
                    if (!current.hasSameService(previous)) {
                        openEntry(previous);
                        return;
                    } else {
                        forwardStack.push(backStack.pop());
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * True when any older entry belongs to a service other than the current view's.
     */
    boolean canGoBackUntilDifferent() {
        try {
            readLock.lock();
            if (backStack.size() <= 1) {
                return false;
            }
            Iterator<HistoryEntry> iterator = backStack.iterator();
            HistoryEntry first = iterator.next();
            while (iterator.hasNext()) {
                HistoryEntry previous = iterator.next();
                if (!first.hasSameService(previous)) {
                    return true;
                }
            }

            return false;
        } finally {
            readLock.unlock();
        }

    }

    /** Traverses one step forward through the view history */
    void goForward() {
        if (writeLock.tryLock()) {
            try {
                if (pendingKey != null) {
                    return;
                }
                if (!canGoForward()) {
                    return;
                }

                // Forward entries are compared with the view that was current before the move, not
                // with the entry popped just before.
                HistoryEntry current = backStack.peek();
                if (current == null) {
                    return;
                } else {
                    while (!forwardStack.isEmpty()) {
                        HistoryEntry next = forwardStack.pop();
                        backStack.push(next);
                        // Identical entries are still pushed onto backStack so they stay in the
                        // history, and only the first differing one is opened. Example: forward
                        // top-first [S, T] with current S: S is pushed and skipped, then T is
                        // pushed and opened.
                        if ((next.getUrns().isEmpty() && current.hasSameService(next)) || !next.getUrns().isEmpty() && current.matches(next)) {
                            continue;
                        }
                        openEntry(next);
                        return;
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Checks whether the user can navigate "forward" to a different page.
     *
     * @return true if going forward takes the user to a different page.
     */
    boolean canGoForward() {
        try {
            readLock.lock();
            // An empty back stack means there is no current view to compare against, so this
            // returns false even when forward entries exist.
            if (forwardStack.isEmpty() || backStack.isEmpty()) {
                return false;
            }

            HistoryEntry current = backStack.peek();
            for (HistoryEntry next : forwardStack) {
                if ((next.getUrns().isEmpty() && !current.hasSameService(next)) || !next.getUrns().isEmpty() && !current.matches(next)) {
                    return true;
                }
            }
            return false;
        } finally {
            readLock.unlock();
        }
    }

    /** Traverses forward through the view history until a page different from the current one is reached  */
    void goForwardUntilDifferent() {
        if (writeLock.tryLock()) {
            try {
                if (pendingKey != null) {
                    return;
                }
                if (!canGoForwardUntilDifferent()) {
                    return;
                }

                HistoryEntry current = backStack.peek();
                while (!forwardStack.isEmpty()) {
                    HistoryEntry next = forwardStack.pop();
                    backStack.push(next);
                    // With no current view, the first forward entry is opened directly.
                    if (current == null || !current.hasSameService(next)) {
                        openEntry(next);
                        return;
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }
    }

    boolean canGoForwardUntilDifferent() {
        try {
            readLock.lock();
            if (forwardStack.isEmpty()) {
                return false;
            }

            HistoryEntry current = backStack.peek();
            // Unlike canGoForward, an empty back stack counts as being able to move forward.
            if (current == null) {
                return true;
            }

            for (HistoryEntry next : forwardStack) {
                if (!current.hasSameService(next)) {
                    return true;
                }
            }
            return false;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Runs while the caller holds the write lock. pendingKey is set before anything is opened, so
     * navigation stays blocked until record receives this key; the failure paths below clear it
     * again.
     */
    private void openEntry(HistoryEntry entry) {
        pendingKey = entry.getKey();

        GeneiousService geneiousService = ServiceUtilities.getService(entry.serviceId);
        if (geneiousService != null) {
            try {
                if (entry.getUrns().isEmpty()) {
                    // Opening service with empty search state
                    GlobalSearchManager.selectServiceInTree(geneiousService);
                } else {
                    // Opening service with search results
                    // Looking up the documents blocks, so it runs in a separate thread
                    new Thread(() -> {
                        try {
                            // A null lookup result or a DocumentOperationException falls through
                            // to the reset below.
                            if (DocumentUtilities.getDocumentsByURN(entry.getUrns(), true) != null) {
                                // Documents exist - select them in the UI thread
                                CallSoon.add(() -> GlobalSearchManager.selectDocuments(entry.description, entry.getUrns(), geneiousService));
                                return;
                            }
                        } catch (DocumentOperationException documentOperationException) {
                            // Cannot select documents
                        }
                        try {
                            // The reset runs on the worker thread, so it takes the write lock to
                            // serialize with record and the navigation methods.
                            if (writeLock.tryLock(1, TimeUnit.MINUTES)) {
                                pendingKey = null;
                            }
                        } catch (InterruptedException exception) {
                            Thread.currentThread().interrupt();
                        } finally {
                            writeLock.unlock();
                        }
                    }).start();
                }
            } catch (Exception exception) {
                // Cannot select service or documents - clear the pending key
                Logs.warning("Select service or documents error: " + exception.getMessage());
                pendingKey = null;
            }
        } else {
            // Service is null - clear the pending key
            pendingKey = null;
        }
    }

    /**
     * Only push is bounded; inherited insertions such as add or offer are not. Because push
     * inserts at the head, removeLast evicts the oldest entry.
     */
    private static class BoundedArrayDeque<E> extends ArrayDeque<E> {
        private final int maxSize;

        public BoundedArrayDeque(int maxSize) {
            super();
            if (maxSize <= 0) throw new IllegalArgumentException("maxSize must be > 0");
            this.maxSize = maxSize;
        }

        @Override
        public void push(E e) {
            while (size() >= maxSize) {
                removeLast();
            }
            super.push(e);
        }
    }
}
