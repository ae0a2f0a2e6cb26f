/*
 * Connects the public sequence-utilities API to the consensus generator and the concatenation
 * utilities. setImplementation must run before the public API can delegate here. The consensus
 * method derives its options from the alignment itself. The concatenation method turns the list
 * into an array and passes it on.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusSequenceGenerator;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

import jebl.util.ProgressListener;

public class SequenceUtilitiesImplementation implements SequenceUtilities.Implementation {

    /**
     * Associates this implementation with the public API.
     */
    public static void setImplementation() {
        SequenceUtilities.setImplementation(new SequenceUtilitiesImplementation());
    }

    public SequenceDocument generateConsensusSequence(SequenceAlignmentDocument alignment, ProgressListener progressListener) throws DocumentOperationException {
        // The first flag is fixed true. Free end gaps follow the alignment. The third flag is true
        // only when the alignment has a contig reference sequence, because a negative index means
        // there is none: for example, index 0 gives true and -1 gives false.
        ConsensusOptions options = new ConsensusOptions(true, alignment.isFreeEndGapAlignment(), alignment.getContigReferenceSequenceIndex() >= 0);
        return ConsensusSequenceGenerator.generate(alignment, options, progressListener);
    }

    public SequenceDocument concatenateSequences(List<? extends SequenceDocument> sequences, boolean circular, int indexOfDocumentToUseForOrigin, ProgressListener progressListener) throws DocumentOperationException {
        // The array keeps list order, so indexOfDocumentToUseForOrigin refers to the same position
        // in the list and in the array.
        return SequenceConcatenationUtilities.concatenate(sequences.toArray(new SequenceDocument[sequences.size()]), circular, indexOfDocumentToUseForOrigin, progressListener);
    }
}
