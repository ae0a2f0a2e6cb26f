package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Who is told when the licence changes (it is replaced, expires, or its features are turned on or off).
 */
final class LicenseListeners {
    private static final SimpleListenerManager listeners = new SimpleListenerManager();
    private static final WeakSimpleListenerManager weakListeners = new WeakSimpleListenerManager();

    private LicenseListeners() {
    }

    static void add(SimpleListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    static void remove(SimpleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Adds a listener that is dropped once nothing else refers to it.
     */
    static void addWeak(SimpleListener listener) {
        weakListeners.add(listener);
    }

    static void removeWeak(SimpleListener listener) {
        weakListeners.remove(listener);
    }

    /**
     * Tells every listener that the licence changed.
     */
    static void fire() {
        SimpleListenerManager current;
        synchronized (listeners) {
            current = new SimpleListenerManager(listeners);
        }
        current.fire();
        weakListeners.fire();
    }
}
