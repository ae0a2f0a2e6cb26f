package com.nordedex.geneious.publicapi.plugin;

/**
 * Adds to what the sequence viewer shows. Plugins offer factories with
 * {@link GeneiousPlugin#getSequenceViewerExtensionFactories()}; the program keeps them in its registry.
 */
public abstract class SequenceViewerExtension {

    /**
     * Makes extensions for sequence viewers.
     */
    public abstract static class Factory {
    }
}
