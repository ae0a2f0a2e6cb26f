package com.nordedex.geneious.publicapi.utilities;

import org.virion.jam.util.SimpleListener;

/**
 * Keeps listeners weakly, so that adding one doesn't keep it (and what it belongs to) alive, and tells those
 * still alive when something changed.
 */
public class WeakSimpleListenerManager {
    private final WeakReferenceList<SimpleListener> listeners = new WeakReferenceList<>();

    public void add(SimpleListener listener) {
        listeners.add(listener);
    }

    public void remove(SimpleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls {@link SimpleListener#objectChanged()} on every listener still alive.
     */
    public void fire() {
        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }
}
