package com.nordedex.core.startup;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import org.virion.jam.util.SimpleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether the program has finished starting up (its main window is initialised), for work that has to wait till
 * then, e.g. files opened from the desktop while the program was starting.
 */
public final class Startup {
    private static final List<SimpleListener> initialisedListeners = new ArrayList<SimpleListener>();
    private static boolean initialised = false;

    private Startup() {
    }

    /**
     * @param listener told once, when the program has finished starting up; told at once on this thread if it
     *                 already has
     */
    public static void addInitialisedListener(SimpleListener listener) {
        synchronized (Startup.class) {
            if (!initialised) {
                initialisedListeners.add(listener);
                return;
            }
        }
        listener.objectChanged();
    }

    /**
     * Marks the program as started up and tells the waiting listeners, on a thread of their own so that their work
     * (which may ask the user something) doesn't hold up the rest of start-up.
     */
    public static void setInitialised() {
        final List<SimpleListener> listeners;
        synchronized (Startup.class) {
            if (initialised) {
                return;
            }
            initialised = true;
            listeners = new ArrayList<SimpleListener>(initialisedListeners);
            initialisedListeners.clear();
        }
        if (listeners.isEmpty()) {
            return;
        }
        new Thread("Startup initialised listeners") {
            @Override
            public void run() {
                for (SimpleListener listener : listeners) {
                    try {
                        listener.objectChanged();
                    } catch (RuntimeException e) {
                        Logs.warning("Work waiting for start-up failed: " + StringUtilities.formatStackTrace(e));
                    }
                }
            }
        }.start();
    }
}
