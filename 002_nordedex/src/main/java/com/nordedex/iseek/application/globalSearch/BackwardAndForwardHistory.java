package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.Logs;

import com.nordedex.iseek.application.globalSearch.ViewHistory.RegistrationListener;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BackwardAndForwardHistory {
    private final Deque<RegistrationListener> backStack = new BoundedArrayDeque<>(30);
    private final Deque<RegistrationListener> forwardStack = new BoundedArrayDeque<>(30);

    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    // Key of the entry currently being opened, null when no navigation is pending
    private volatile String pendingKey;

    void record(RegistrationListener searchEntry) {
        try {
            if (this.writeLock.tryLock(1, TimeUnit.MINUTES)) {
                try {
                    if (pendingKey != null && pendingKey.equals(searchEntry.getKey())) {
                        // The pending navigation has reached this entry
                        pendingKey = null;
                    }

                    RegistrationListener lastEntry = backStack.isEmpty() ? null : backStack.peek();
                    if (lastEntry == null) {
                        backStack.push(searchEntry);
                    } else if (lastEntry.isSameAs(searchEntry)) {
                        // Do nothing, don't add a duplicate
                    } else if (!lastEntry.getDocumentUrns().isEmpty() && searchEntry.getDocumentUrns().isEmpty() && lastEntry.isCompatibleWith(searchEntry)) {
                        // Do nothing, keep the version with document URNs
                    } else if (lastEntry.getDocumentUrns().isEmpty() && !searchEntry.getDocumentUrns().isEmpty() && lastEntry.isCompatibleWith(searchEntry)) {
                        // Replace the last entry with the version that has document URNs
                        backStack.pop();
                        backStack.push(searchEntry);
                    } else {
                        backStack.push(searchEntry);
                        forwardStack.clear();
                        pendingKey = null;
                    }
                } finally {
                    this.writeLock.unlock();
                }
            }
        } catch (InterruptedException exception) {
            Logs.warning("Adding to view history is interrupted: " + exception.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    /** Traverses one step backward through the view history */
    void goBack() {
        if (writeLock.tryLock()) {
            try {
                if (pendingKey != null) {
                    return;
                }
                if(!canGoBack()) {
                    return;
                }
                RegistrationListener searchEntry = backStack.pop();
                forwardStack.push(searchEntry);

                // Skip over identical views
                while (!backStack.isEmpty()) {
                    RegistrationListener previous = backStack.peek();
                    if ((previous.getDocumentUrns().isEmpty() && previous.isCompatibleWith(searchEntry)) || !previous.getDocumentUrns().isEmpty() && previous.isSameAs(searchEntry)) {
                        forwardStack.push(backStack.pop());
                    } else {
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
            if (backStack.size() <= 1) {
                return false;
            }
            Iterator<RegistrationListener> iterator = backStack.iterator();
            RegistrationListener first = iterator.next();
            while (iterator.hasNext()) {
                RegistrationListener previous = iterator.next();
                if ((previous.getDocumentUrns().isEmpty() && !previous.isCompatibleWith(first)) || !previous.getDocumentUrns().isEmpty() && !previous.isSameAs(first)) {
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
        if (writeLock.tryLock()) {
            try {
                if (pendingKey != null) {
                    return;
                }
                if(!canGoBackUntilDifferent()) {
                    return;
                }
                RegistrationListener current = backStack.pop();
                forwardStack.push(current);

                while (!backStack.isEmpty()) {
                    RegistrationListener previous = backStack.peek();
                    if (!current.isCompatibleWith(previous)) {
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

    boolean canGoBackUntilDifferent() {
        try {
            readLock.lock();
            if (backStack.size() <= 1) {
                return false;
            }
            Iterator<RegistrationListener> iterator = backStack.iterator();
            RegistrationListener first = iterator.next();
            while (iterator.hasNext()) {
                RegistrationListener previous = iterator.next();
                if (!first.isCompatibleWith(previous)) {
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

                RegistrationListener current = backStack.peek();
                if (current == null) {
                    return;
                } else {
                    while (!forwardStack.isEmpty()) {
                        RegistrationListener next = forwardStack.pop();
                        backStack.push(next);
                        if ((next.getDocumentUrns().isEmpty() && current.isCompatibleWith(next)) || !next.getDocumentUrns().isEmpty() && current.isSameAs(next)) {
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
            if (forwardStack.isEmpty() || backStack.isEmpty()) {
                return false;
            }

            RegistrationListener current = backStack.peek();
            for (RegistrationListener next : forwardStack) {
                if ((next.getDocumentUrns().isEmpty() && !current.isCompatibleWith(next)) || !next.getDocumentUrns().isEmpty() && !current.isSameAs(next)) {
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

                RegistrationListener current = backStack.peek();
                while (!forwardStack.isEmpty()) {
                    RegistrationListener next = forwardStack.pop();
                    backStack.push(next);
                    if (current == null || !current.isCompatibleWith(next)) {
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

            RegistrationListener current = backStack.peek();
            if (current == null) {
                return true;
            }

            for (RegistrationListener next : forwardStack) {
                if (!current.isCompatibleWith(next)) {
                    return true;
                }
            }
            return false;
        } finally {
            readLock.unlock();
        }
    }

    private void openEntry(RegistrationListener entry) {
        pendingKey = entry.getKey();

        GeneiousService geneiousService = ServiceUtilities.getService(entry.serviceId);
        if (geneiousService != null) {
            try {
                if (entry.getDocumentUrns().isEmpty()) {
                    // Opening service with empty search state
                    GlobalSearchManager.selectServiceInTree(geneiousService);
                } else {
                    // Opening service with search results
                    // Looking up the documents blocks, so it runs in a separate thread
                    new Thread(() -> {
                        try {
                            if (DocumentUtilities.getDocumentsByURN(entry.getDocumentUrns(), true) != null) {
                                // Documents exist - select them in the UI thread
                                CallSoon.add(() -> GlobalSearchManager.selectDocuments(entry.text, entry.getDocumentUrns(), geneiousService));
                                return;
                            }
                        } catch (DocumentOperationException documentOperationException) {
                            // Cannot select documents
                        }
                        try {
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
