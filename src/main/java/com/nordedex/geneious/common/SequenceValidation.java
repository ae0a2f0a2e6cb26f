package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.evolution.sequences.SequenceType;

import java.util.List;

/**
 * Checks that sequences and alignments hold what their kind allows, and says what is wrong in words the user can
 * act on.
 */
public final class SequenceValidation {

    private SequenceValidation() {
    }

    /**
     * @param alignment true if the sequence is a row of an alignment, where gaps are valid
     * @return a message naming the sequence and the characters in it that aren't valid residues of its kind, or null
     * if there are none. The unknown residue "?" is valid.
     */
    public static String getInvalidResidueMessage(SequenceDocument sequence, boolean alignment) {
        SequenceType sequenceType = SequenceUtilities.getSequenceType(sequence);
        String invalid = SequenceUtilities.containsInvalidResidues(sequence.getCharSequence(), SequenceUtilities.getAlphabet(sequenceType), alignment, true);
        if (invalid == null) {
            return null;
        }
        StringBuilder characters = new StringBuilder();
        for (int i = 0; i < invalid.length(); i++) {
            if (i > 0) {
                characters.append(", ");
            }
            char c = invalid.charAt(i);
            characters.append(Character.isWhitespace(c) ? "whitespace" : "'" + c + "'");
        }
        String kind = sequenceType == SequenceType.AMINO_ACID ? "residues" : "bases";
        return sequence.getName() + " contains invalid " + kind + ": " + characters;
    }

    /**
     * @return why the alignment isn't valid (no sequences, sequences of another kind than the alignment, rows of
     * different lengths, a contig reference that isn't one of its sequences), or null if it is valid
     */
    public static String getValidationError(SequenceAlignmentDocument alignment) {
        List<SequenceDocument> sequences = alignment.getSequences();
        if (sequences.isEmpty()) {
            return "The alignment " + alignment.getName() + " has no sequences";
        }
        SequenceType sequenceType = alignment.getSequenceType();
        int length = sequences.get(0).getSequenceLength();
        for (SequenceDocument sequence : sequences) {
            if (sequenceType != null && sequence.getSequenceType() != sequenceType) {
                return "The alignment " + alignment.getName() + " holds " + describe(sequenceType) + " sequences but " + sequence.getName()
                        + " is a " + describe(sequence.getSequenceType()) + " sequence";
            }
            if (sequence.getSequenceLength() != length) {
                return "The sequences of the alignment " + alignment.getName() + " have different lengths: " + sequences.get(0).getName()
                        + " is " + length + " long and " + sequence.getName() + " is " + sequence.getSequenceLength() + " long";
            }
        }
        int referenceIndex = alignment.getContigReferenceSequenceIndex();
        if (referenceIndex >= sequences.size()) {
            return "The reference sequence of the contig " + alignment.getName() + " is missing";
        }
        return null;
    }

    private static String describe(SequenceType sequenceType) {
        return sequenceType == SequenceType.AMINO_ACID ? "protein" : "nucleotide";
    }
}
