/*
 * Keeps the process-wide list of SequenceViewerExtension.Factory instances, in registration order
 * and with duplicates allowed. All three methods are synchronized on the class. The getter returns
 * an unmodifiable snapshot, so callers may iterate it while factories are added or removed.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SequenceViewerExtensionRegistry {
    private static List<SequenceViewerExtension.Factory> viewerExtensionFactories = new ArrayList<SequenceViewerExtension.Factory>();

    public synchronized static void addViewerExtensionFactory(SequenceViewerExtension.Factory factory) {
        viewerExtensionFactories.add(factory);
    }

    public synchronized static void removeViewerExtensionFactory(SequenceViewerExtension.Factory factory) {
        // List.remove drops only the first matching factory.
        viewerExtensionFactories.remove(factory);
    }

    public synchronized static List<SequenceViewerExtension.Factory> getViewerExtensionFactories() {
        return Collections.unmodifiableList(new ArrayList<SequenceViewerExtension.Factory>(viewerExtensionFactories));
    }
}
