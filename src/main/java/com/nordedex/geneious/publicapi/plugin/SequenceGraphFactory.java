package com.nordedex.geneious.publicapi.plugin;

/**
 * Makes graphs shown along sequences in the sequence viewer. Plugins offer factories with
 * {@link GeneiousPlugin#getSequenceGraphFactories()}; the program keeps them in its registry.
 */
public abstract class SequenceGraphFactory {
}
