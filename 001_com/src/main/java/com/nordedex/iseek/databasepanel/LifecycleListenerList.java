package com.nordedex.iseek.databasepanel;

import java.util.ArrayList;
import java.util.List;

public class LifecycleListenerList {
    private final List<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

    /**
     * Thread-safe method for getting a copy of the current list of listeners
     * Returns a copy to avoid possible CME
     * @return the list of LifecycleListener's currently registered with this object
     */
    private List<LifecycleListener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<LifecycleListener>(listeners);
        }
    }

    /**
     * Registers a LifecycleListener to receive the start and stop callbacks
     * @param listener the listener to add
     */
    public void addListener(LifecycleListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the given LifecycleListener from the list of listeners currently registered with this object
     * @param listener the listener to remove
     */
    public void removeListener(LifecycleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Fires the {@link LifecycleListener#onStarted()} method on all currently registered listeners
     */
    public void fireStarted() {
        List<LifecycleListener> copy = copyListeners();
        for (LifecycleListener listener : copy) {
            listener.onStarted();
        }
    }


    /**
     * Fires the {@link LifecycleListener#onStopped()} method on all currently registered listeners
     */
    public void fireStopped() {
        List<LifecycleListener> copy = copyListeners();
        for (LifecycleListener listener : copy) {
            listener.onStopped();
        }
    }
}
