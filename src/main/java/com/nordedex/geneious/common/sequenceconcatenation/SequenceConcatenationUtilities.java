package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.util.ProgressListener;

/**
 * Joins sequences end to end into one. The program installs the implementation at start-up
 * ({@link SequenceConcatenationImplementation#setImplementation()}).
 */
public final class SequenceConcatenationUtilities {

    /**
     * What the program provides at start-up.
     */
    public interface Implementation {
        /**
         * @see SequenceConcatenationUtilities#concatenate(SequenceDocument[], boolean, int, ProgressListener)
         */
        SequenceDocument concatenate(SequenceDocument[] sequences, boolean circular, int indexOfDocumentToUseForOrigin,
                                     ProgressListener progressListener) throws DocumentOperationException;
    }

    private static volatile Implementation implementation;

    private SequenceConcatenationUtilities() {
    }

    /**
     * Called once at start-up by the program.
     */
    public static void setImplementation(Implementation newImplementation) {
        implementation = newImplementation;
    }

    /**
     * @param sequences                     the sequences, all nucleotide or all protein, in the order to join them
     * @param circular                      true to make the result circular
     * @param indexOfDocumentToUseForOrigin for a circular result, the index of the sequence whose start is the origin
     *                                      of the result; -1 for the first
     * @return one sequence made of the sequences one after the other, with their annotations
     * @throws DocumentOperationException if the sequences can't be joined, or the user cancelled
     */
    public static SequenceDocument concatenate(SequenceDocument[] sequences, boolean circular, int indexOfDocumentToUseForOrigin,
                                               ProgressListener progressListener) throws DocumentOperationException {
        if (implementation == null) {
            throw new IllegalStateException("Sequence concatenation has not been set up");
        }
        return implementation.concatenate(sequences, circular, indexOfDocumentToUseForOrigin, progressListener);
    }
}
