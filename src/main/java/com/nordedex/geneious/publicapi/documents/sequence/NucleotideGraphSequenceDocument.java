package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A nucleotide sequence with qualities and/or chromatogram traces, e.g. a Sanger read.
 */
public interface NucleotideGraphSequenceDocument extends NucleotideSequenceDocument, NucleotideGraph {
}
