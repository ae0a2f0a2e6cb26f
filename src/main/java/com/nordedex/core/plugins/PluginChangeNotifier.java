package com.nordedex.core.plugins;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Tells whoever shows things that plugins provide (viewers, for example) that the set of started plugins has
 * changed, so they can reload.
 */
public final class PluginChangeNotifier {
    private static final SimpleListenerManager listeners = new SimpleListenerManager();

    private PluginChangeNotifier() {
    }

    public static void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(SimpleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notifies the listeners, on the event dispatch thread, that plugins were started, stopped, installed or removed.
     */
    public static void pluginsChanged() {
        ThreadUtilities.invokeNowOrLater(listeners::fire);
    }
}
