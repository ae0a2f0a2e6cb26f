package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins sequences end to end: the residues one after the other and each sequence's annotations moved to where its
 * residues are in the result. Qualities and traces are not kept.
 */
public class SequenceConcatenationImplementation implements SequenceConcatenationUtilities.Implementation {

    /** How many names the result's name lists before saying how many sequences there are. */
    private static final int NAMES_IN_NAME = 3;

    /**
     * Installs this implementation in {@link SequenceConcatenationUtilities}.
     */
    public static void setImplementation() {
        SequenceConcatenationUtilities.setImplementation(new SequenceConcatenationImplementation());
    }

    @Override
    public SequenceDocument concatenate(SequenceDocument[] sequences, boolean circular, int indexOfDocumentToUseForOrigin,
                                        ProgressListener progressListener) throws DocumentOperationException {
        if (sequences.length == 0) {
            throw new DocumentOperationException("There are no sequences to concatenate");
        }
        SequenceType sequenceType = sequences[0].getSequenceType();
        for (SequenceDocument sequence : sequences) {
            if (sequence.getSequenceType() != sequenceType) {
                throw new DocumentOperationException("Nucleotide and protein sequences can't be concatenated: "
                        + sequences[0].getName() + " and " + sequence.getName() + " are of different kinds");
            }
        }
        int first = circular && indexOfDocumentToUseForOrigin > 0 && indexOfDocumentToUseForOrigin < sequences.length ? indexOfDocumentToUseForOrigin : 0;

        StringBuilder residues = new StringBuilder();
        List<SequenceAnnotation> annotations = new ArrayList<>();
        for (int n = 0; n < sequences.length; n++) {
            if (progressListener.setProgress(n, sequences.length)) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceDocument sequence = sequences[(first + n) % sequences.length];
            int offset = residues.length();
            residues.append(sequence.getCharSequence());
            for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                annotations.add(shift(annotation, offset));
            }
        }
        progressListener.setProgress(1.0);

        String name = createName(sequences, first);
        String description = "Concatenation of " + sequences.length + " sequence" + (sequences.length == 1 ? "" : "s");
        DefaultSequenceDocument result = sequenceType == SequenceType.AMINO_ACID
                ? new DefaultAminoAcidSequence(name, description, residues.toString(), null)
                : new DefaultNucleotideSequence(name, description, residues.toString(), null);
        result.setSequenceAndAnnotations(result.getCharSequence(), annotations);
        result.setCircular(circular);
        return result;
    }

    /**
     * @return a copy of the annotation with its intervals moved offset residues to the right
     */
    private static SequenceAnnotation shift(SequenceAnnotation annotation, int offset) {
        SequenceAnnotation shifted = annotation.copy();
        List<SequenceAnnotationInterval> intervals = new ArrayList<>();
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            intervals.add(new SequenceAnnotationInterval(interval.getMinimumIndex() + offset, interval.getMaximumIndex() + offset,
                    interval.getDirection(), interval.isTruncatedLeft(), interval.isTruncatedRight()));
        }
        shifted.setIntervals(intervals);
        return shifted;
    }

    /**
     * @return the names of the sequences in the order joined, e.g. "A + B + C", or "A + B + C + ... (5 sequences)"
     */
    private static String createName(SequenceDocument[] sequences, int first) {
        StringBuilder name = new StringBuilder();
        for (int n = 0; n < Math.min(sequences.length, NAMES_IN_NAME); n++) {
            if (n > 0) {
                name.append(" + ");
            }
            name.append(sequences[(first + n) % sequences.length].getName());
        }
        if (sequences.length > NAMES_IN_NAME) {
            name.append(" + ... (").append(sequences.length).append(" sequences)");
        }
        return name.toString();
    }
}
