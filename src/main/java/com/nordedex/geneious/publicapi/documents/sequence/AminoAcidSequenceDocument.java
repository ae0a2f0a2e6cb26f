package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A protein sequence.
 */
public interface AminoAcidSequenceDocument extends SequenceDocument {
}
