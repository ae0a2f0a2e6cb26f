package com.nordedex.core.state;

import com.nordedex.core.plugins.PluginChangeNotifier;

/**
 * The state the core derives from the installed plugins.
 */
public final class CoreState {
    private CoreState() {
    }

    /**
     * Brings what depends on the installed plugins up to date after plugins were installed or removed outside the
     * normal start-up, e.g. reloads the viewers showing documents.
     */
    public static void refresh() {
        PluginChangeNotifier.pluginsChanged();
    }
}
