// Stand-in for org.virion.jam.util.SimpleListenerManager from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of {@link SimpleListener}s that can all be told at once. Listeners may be added or removed from any
 * thread, also while they are being told. The manager is itself a listener, so it can be registered elsewhere
 * to pass a change on to all of its own listeners.
 */
public class SimpleListenerManager implements SimpleListener {
    private final List<SimpleListener> listeners = new CopyOnWriteArrayList<>();

    public SimpleListenerManager() {
    }

    /**
     * @param other the manager whose current listeners this one starts with (later changes to either are not shared)
     */
    public SimpleListenerManager(SimpleListenerManager other) {
        listeners.addAll(other.listeners);
    }

    public void add(SimpleListener listener) {
        listeners.add(listener);
    }

    public void remove(SimpleListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return the number of listeners registered
     */
    public int size() {
        return listeners.size();
    }

    /**
     * Tells every listener, in the order they were added, that the object has changed.
     */
    public void fire() {
        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }

    @Override
    public void objectChanged() {
        fire();
    }
}
