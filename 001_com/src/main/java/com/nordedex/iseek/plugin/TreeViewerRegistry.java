/*
 * Global list of tree viewer extension factories that can be added, removed and read.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registry for tree viewer extension factories.
 */
public class TreeViewerRegistry {
    /**
     * Shared by every caller through static methods; insertion order is kept, and duplicates are
     * allowed.
     */
    private static List<TreeViewerExtension.Factory> factories = new ArrayList<TreeViewerExtension.Factory>();

    public static void addFactory(TreeViewerExtension.Factory factory) {
        factories.add(factory);
    }

    public static void removeFactory(TreeViewerExtension.Factory factory) {
        factories.remove(factory);
    }

    public static List<TreeViewerExtension.Factory> getFactories() {
        // The list returned is a read-only view of this live list, so later additions and removals
        // show through it.
        return Collections.unmodifiableList(factories);
    }
}
