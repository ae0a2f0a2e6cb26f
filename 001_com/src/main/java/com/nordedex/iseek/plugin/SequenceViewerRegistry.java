/*
 * Thread-safe global list of sequence viewer extension factories; every method synchronizes on the
 * class, and readers get a snapshot.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SequenceViewerRegistry{
    private static List<SequenceViewerExtension.Factory> factories = new ArrayList<SequenceViewerExtension.Factory>();

    public static synchronized void addFactory(SequenceViewerExtension.Factory factory) {
        // Duplicates are kept, and remove drops only the first matching entry.
        factories.add(factory);
    }

    public static synchronized void removeFactory(SequenceViewerExtension.Factory factory) {
        factories.remove(factory);
    }

    public static synchronized List<SequenceViewerExtension.Factory> getFactories() {
        // Returns an unmodifiable copy, so callers can iterate it while other threads add or
        // remove factories.
        return Collections.unmodifiableList(new ArrayList<SequenceViewerExtension.Factory>(factories));
    }
}
