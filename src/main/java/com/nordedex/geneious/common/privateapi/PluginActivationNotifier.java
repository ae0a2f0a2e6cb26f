package com.nordedex.geneious.common.privateapi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells code outside the plugin manager when a plugin is turned on or off, so that it can start or stop using
 * what the plugin provides.
 */
public final class PluginActivationNotifier {

    /**
     * Told when a plugin is turned on or off.
     */
    public interface Listener {
        /**
         * @param pluginName the plugin's name
         * @param active     true if the plugin was turned on, false if it was turned off
         */
        void activationChanged(String pluginName, boolean active);
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private PluginActivationNotifier() {
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Tells the listeners that a plugin was turned on or off; called by the plugin manager once the plugin's
     * services, operations and viewers have been added or removed.
     */
    public static void notifyActivationChanged(String pluginName, boolean active) {
        for (Listener listener : listeners) {
            listener.activationChanged(pluginName, active);
        }
    }
}
