/*
 * Keeps the process-wide list of TreeViewerExtension.Factory instances in registration order. None
 * of its methods are synchronized. getTreeViewerExtensionFactories returns an unmodifiable view of
 * the live list rather than a copy, so later add and remove calls show through a list obtained
 * earlier.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeViewerExtensionRegistry {
    private static List<TreeViewerExtension.Factory> treeViewerExtensionFactories = new ArrayList<TreeViewerExtension.Factory>();

    public static void addTreeViewerExtensionFactory(TreeViewerExtension.Factory treeViewerExtensionFactory) {
        treeViewerExtensionFactories.add(treeViewerExtensionFactory);    
    }

    public static void removeTreeViewerExtensionFactory(TreeViewerExtension.Factory treeViewerExtensionFactory) {
        // Removes only the first equal entry, so a factory added twice stays registered after one
        // removal.
        treeViewerExtensionFactories.remove(treeViewerExtensionFactory);
    }

    public static List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories() {
        return Collections.unmodifiableList(treeViewerExtensionFactories);
    }
}
