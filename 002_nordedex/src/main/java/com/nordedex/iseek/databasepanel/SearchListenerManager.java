package com.nordedex.iseek.databasepanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a straightforward method for registering and notifying listeners. Listeners are notified from a copy
 * of the listener list to prevent potential concurrent modification exceptions.
 */
public class SearchListenerManager {
    private final List<SearchListener> listeners = new ArrayList<SearchListener>();

    private List<SearchListener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<SearchListener>(listeners);
        }
    }

    public void addListener(SearchListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(SearchListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void fireSearchFinished() {
        for (SearchListener listener : copyListeners()) {
            listener.onSearchFinished();
        }
    }

    public void fireSearchStarted() {
        for (SearchListener listener : copyListeners()) {
            listener.onSearchStarted();
        }
    }
}
