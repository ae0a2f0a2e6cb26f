/*
 * Keeps one list of SequenceGraphFactory instances shared across the process, which callers add to
 * and remove from; all three methods lock on the class, so each call sees the list in a consistent
 * state.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SequenceGraphFactoryRegistry {

    private static List<SequenceGraphFactory> factories = new ArrayList<SequenceGraphFactory>();

    public static synchronized void register(SequenceGraphFactory factory) {
        factories.add(factory);
    }

    public static synchronized void unregister(SequenceGraphFactory factory) {
        factories.remove(factory);
    }

    public static synchronized List<SequenceGraphFactory> getFactories() {
        // Returns an unmodifiable snapshot copy, so later register or unregister calls don't
        // change a list a caller already holds.
        return Collections.unmodifiableList(new ArrayList<SequenceGraphFactory>(factories));
    }
}
