package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A {@link NucleotideGraph} whose residues may include gaps, e.g. the graph of a sequence in an alignment.
 * Gaps have quality -1 and chromatogram position -1.
 */
public interface ExtendedNucleotideGraph extends NucleotideGraph {
}
