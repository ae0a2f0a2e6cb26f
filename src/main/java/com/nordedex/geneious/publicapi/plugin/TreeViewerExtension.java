package com.nordedex.geneious.publicapi.plugin;

/**
 * Adds to what the tree viewer shows. Plugins offer factories with
 * {@link GeneiousPlugin#getTreeViewerExtensionFactories()}; the program keeps them in its registry.
 */
public abstract class TreeViewerExtension {

    /**
     * Makes extensions for tree viewers.
     */
    public abstract static class Factory {
    }
}
