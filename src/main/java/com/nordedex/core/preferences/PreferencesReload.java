package com.nordedex.core.preferences;

import org.virion.jam.util.SimpleListenerManager;

/**
 * Tells the holders of settings read from the preferences that the preferences were reloaded (e.g. imported from a
 * file), so they read their settings again.
 */
public final class PreferencesReload {

    /**
     * Fired after the preferences were reloaded.
     */
    public static final SimpleListenerManager listeners = new SimpleListenerManager();

    private PreferencesReload() {
    }
}
