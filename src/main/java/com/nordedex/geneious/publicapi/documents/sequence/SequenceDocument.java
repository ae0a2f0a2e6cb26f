package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.evolution.sequences.SequenceType;

import java.util.List;

/**
 * A single nucleotide or protein sequence with its annotations. Residue indices in annotations start at 1.
 */
public interface SequenceDocument extends PluginDocument {

    /**
     * The kind of residues a sequence is made of.
     */
    enum Alphabet {
        NUCLEOTIDE, PROTEIN
    }

    /**
     * Creates a new sequence from an existing one, e.g. to apply a change to each sequence of a list.
     */
    interface Transformer {
        /**
         * @param sequence the sequence to transform; it isn't changed
         * @return the transformed sequence, or null to leave it out
         * @throws DocumentOperationException if it can't be transformed
         */
        SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException;
    }

    /**
     * @return the residues, including gaps ('-') if the sequence is part of an alignment
     */
    CharSequence getCharSequence();

    /**
     * @return the residues as a String
     */
    String getSequenceString();

    int getSequenceLength();

    /**
     * @return the annotations, in a list the caller may change
     */
    List<SequenceAnnotation> getSequenceAnnotations();

    boolean isCircular();

    /**
     * @return {@link SequenceType#NUCLEOTIDE} or {@link SequenceType#AMINO_ACID}
     */
    SequenceType getSequenceType();
}
