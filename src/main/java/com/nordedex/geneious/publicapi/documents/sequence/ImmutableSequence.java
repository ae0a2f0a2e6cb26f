package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A nucleotide sequence that can't be changed and can create its reverse complement cheaply, without copying its
 * annotations one by one.
 */
public interface ImmutableSequence extends NucleotideSequenceDocument {
    /**
     * @return the reverse complement of this sequence, with its annotations moved to the opposite strand
     */
    SequenceDocument reverseComplement();
}
