package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Helpers for sequences: their alphabet, gaps, invalid residues, DNA form and reverse complement, and the sequences
 * inside documents.
 */
public final class SequenceUtilities {

    /**
     * What the program provides at start-up.
     */
    public interface Implementation {
        /**
         * @return the consensus sequence of the alignment
         */
        SequenceDocument generateConsensusSequence(SequenceAlignmentDocument alignment, ProgressListener progressListener) throws DocumentOperationException;

        /**
         * @return one sequence made of the sequences one after the other
         */
        SequenceDocument concatenateSequences(List<? extends SequenceDocument> sequences, boolean circular, int indexOfDocumentToUseForOrigin,
                                              ProgressListener progressListener) throws DocumentOperationException;
    }

    private static final char GAP = '-';
    private static final char NUCLEOTIDE_AMBIGUITY = 'N';
    private static final char PROTEIN_AMBIGUITY = 'X';
    private static final char UNKNOWN = '?';

    private static volatile Implementation implementation;

    private SequenceUtilities() {
    }

    /**
     * Called once at start-up by the program.
     */
    public static void setImplementation(Implementation implementation) {
        SequenceUtilities.implementation = implementation;
    }

    public static SequenceType getSequenceType(SequenceDocument sequence) {
        return sequence.getSequenceType();
    }

    /**
     * @return NUCLEOTIDE for nucleotide sequences, PROTEIN for amino acid ones
     */
    public static SequenceDocument.Alphabet getAlphabet(SequenceType sequenceType) {
        return sequenceType == SequenceType.AMINO_ACID ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    public static SequenceDocument.Alphabet getAlphabet(SequenceDocument sequence) {
        return getAlphabet(sequence.getSequenceType());
    }

    private static SequenceType getSequenceType(SequenceDocument.Alphabet alphabet) {
        return alphabet == SequenceDocument.Alphabet.PROTEIN ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    /**
     * @param alphabet the alphabet wanted, or null for sequences of both
     * @return the sequences in the documents: sequences themselves, the sequences of alignments and of sequence lists
     */
    public static List<SequenceDocument> getSequences(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet,
                                                      ProgressListener progressListener) throws DocumentOperationException {
        List<SequenceDocument> sequences = new ArrayList<>();
        for (int i = 0; i < documents.length; i++) {
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            PluginDocument document = documents[i].getDocument();
            for (SequenceDocument sequence : getSequences(document)) {
                if (alphabet == null || getAlphabet(sequence) == alphabet) {
                    sequences.add(sequence);
                }
            }
            progressListener.setProgress(i + 1, documents.length);
        }
        return sequences;
    }

    private static List<? extends SequenceDocument> getSequences(PluginDocument document) {
        if (document instanceof SequenceDocument) {
            return List.of((SequenceDocument) document);
        }
        if (document instanceof SequenceAlignmentDocument) {
            return ((SequenceAlignmentDocument) document).getSequences();
        }
        if (document instanceof SequenceListDocument) {
            SequenceListDocument list = (SequenceListDocument) document;
            List<SequenceDocument> sequences = new ArrayList<>(list.getNucleotideSequences());
            sequences.addAll(list.getAminoAcidSequences());
            return sequences;
        }
        return List.of();
    }

    /**
     * Counts the sequences in the documents (sequences themselves, in alignments and in sequence lists); documents that
     * can't be loaded count as none.
     *
     * @param alphabet the alphabet to count, or null for both
     */
    public static long getNumberOfSequences(List<AnnotatedPluginDocument> documents, SequenceDocument.Alphabet alphabet) {
        long count = 0;
        for (AnnotatedPluginDocument annotatedDocument : documents) {
            PluginDocument document = annotatedDocument.getDocumentOrNull();
            if (document instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
                if (alphabet == null || getAlphabet(alignment.getSequenceType()) == alphabet) {
                    count += alignment.getNumberOfSequences();
                }
            } else if (document instanceof SequenceListDocument) {
                SequenceListDocument list = (SequenceListDocument) document;
                if (alphabet != SequenceDocument.Alphabet.PROTEIN) {
                    count += list.getNucleotideSequences().size();
                }
                if (alphabet != SequenceDocument.Alphabet.NUCLEOTIDE) {
                    count += list.getAminoAcidSequences().size();
                }
            } else if (document instanceof SequenceDocument) {
                if (alphabet == null || getAlphabet((SequenceDocument) document) == alphabet) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * @return an editable copy of the sequence: its name, description, creation date, residues, annotations
     * (copied), circularity and, for a sequence with qualities or traces, its graph
     */
    public static DefaultSequenceDocument createSequenceCopyEditable(SequenceDocument sequence) {
        DefaultSequenceDocument copy;
        if (sequence instanceof NucleotideGraphSequenceDocument && hasGraph((NucleotideGraphSequenceDocument) sequence)) {
            copy = new DefaultNucleotideGraphSequence(sequence.getName(), sequence.getDescription(), sequence.getCharSequence(),
                    sequence.getCreationDate(), copyGraph((NucleotideGraphSequenceDocument) sequence));
        } else if (sequence.getSequenceType() == SequenceType.AMINO_ACID) {
            copy = new DefaultAminoAcidSequence(sequence.getName(), sequence.getDescription(), sequence.getCharSequence(), sequence.getCreationDate());
        } else {
            copy = new DefaultNucleotideSequence(sequence.getName(), sequence.getDescription(), sequence.getCharSequence(), sequence.getCreationDate());
        }
        List<SequenceAnnotation> annotations = new ArrayList<>();
        for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            annotations.add(annotation.copy());
        }
        copy.setSequenceAndAnnotations(sequence.getCharSequence(), annotations);
        copy.setCircular(sequence.isCircular());
        return copy;
    }

    private static boolean hasGraph(NucleotideGraph graph) {
        return graph.hasSequenceQualities() || graph.hasChromatogramValues();
    }

    /**
     * @return a graph holding the same qualities and traces, independent of the original
     */
    private static NucleotideGraph copyGraph(NucleotideGraph graph) {
        int length = graph.getSequenceLength();
        int[] qualities = null;
        if (graph.hasSequenceQualities()) {
            qualities = new int[length];
            for (int i = 0; i < length; i++) {
                qualities[i] = graph.getSequenceQuality(i);
            }
        }
        int[][] chromatogramValues = null;
        int[] chromatogramPositions = null;
        if (graph.hasChromatogramValues()) {
            chromatogramValues = new int[NucleotideGraph.NUCLEOTIDE_COUNT][graph.getChromatogramLength()];
            for (int nucleotide = 0; nucleotide < NucleotideGraph.NUCLEOTIDE_COUNT; nucleotide++) {
                for (int position = 0; position < graph.getChromatogramLength(); position++) {
                    chromatogramValues[nucleotide][position] = graph.getChromatogramValue(nucleotide, position);
                }
            }
            chromatogramPositions = new int[length];
            for (int i = 0; i < length; i++) {
                chromatogramPositions[i] = graph.getSequenceChromatogramPosition(i);
            }
        }
        return new DefaultNucleotideGraph(qualities, chromatogramValues, chromatogramPositions);
    }

    /**
     * @return the residues without gap characters
     */
    public static String removeGaps(CharSequence sequence) {
        StringBuilder result = new StringBuilder(sequence.length());
        for (int i = 0; i < sequence.length(); i++) {
            char c = sequence.charAt(i);
            if (c != GAP) {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * @return the nucleotides with RNA's U written as T (keeping case)
     */
    public static String asDna(CharSequence sequence) {
        StringBuilder result = new StringBuilder(sequence.length());
        for (int i = 0; i < sequence.length(); i++) {
            char c = sequence.charAt(i);
            result.append(c == 'U' ? 'T' : c == 'u' ? 't' : c);
        }
        return result.toString();
    }

    /**
     * @return the reverse complement of nucleotides, IUPAC ambiguity codes included (keeping case; U complements to A)
     */
    public static String reverseComplement(CharSequence sequence) {
        StringBuilder result = new StringBuilder(sequence.length());
        for (int i = sequence.length() - 1; i >= 0; i--) {
            result.append(complement(sequence.charAt(i)));
        }
        return result.toString();
    }

    private static char complement(char c) {
        boolean lower = Character.isLowerCase(c);
        char complement;
        switch (Character.toUpperCase(c)) {
            case 'A': complement = 'T'; break;
            case 'T':
            case 'U': complement = 'A'; break;
            case 'C': complement = 'G'; break;
            case 'G': complement = 'C'; break;
            case 'R': complement = 'Y'; break;
            case 'Y': complement = 'R'; break;
            case 'K': complement = 'M'; break;
            case 'M': complement = 'K'; break;
            case 'B': complement = 'V'; break;
            case 'V': complement = 'B'; break;
            case 'D': complement = 'H'; break;
            case 'H': complement = 'D'; break;
            default: return c; // S, W, N, gaps and unknowns are their own complement
        }
        return lower ? Character.toLowerCase(complement) : complement;
    }

    /**
     * @param alignment true if the residues are a row of an alignment, where gaps are valid
     * @return true if the character is a valid residue of the sequence type
     */
    private static boolean isValidResidue(char c, SequenceType sequenceType, boolean alignment) {
        if (c == GAP) {
            return alignment;
        }
        return sequenceType.getState(c) != null;
    }

    /**
     * @param alignment        true if the sequence is a row of an alignment, where gaps are valid
     * @param replaceWithGaps  true to put gaps in place of invalid characters, false to put the ambiguity character
     *                         (N for nucleotides, X for amino acids)
     * @return the sequence's residues with each invalid character replaced
     */
    public static CharSequence getValidSequence(SequenceDocument sequence, boolean alignment, boolean replaceWithGaps) {
        SequenceType sequenceType = sequence.getSequenceType();
        char replacement = replaceWithGaps ? GAP : sequenceType == SequenceType.AMINO_ACID ? PROTEIN_AMBIGUITY : NUCLEOTIDE_AMBIGUITY;
        CharSequence residues = sequence.getCharSequence();
        StringBuilder result = new StringBuilder(residues.length());
        for (int i = 0; i < residues.length(); i++) {
            char c = residues.charAt(i);
            result.append(isValidResidue(c, sequenceType, alignment) ? c : replacement);
        }
        return result.toString();
    }

    /**
     * @param alignment true if the residues are a row of an alignment, where gaps are valid
     * @return the residues without the characters that are not valid residues of the sequence type
     */
    public static CharSequence removeInvalidResidues(CharSequence residues, SequenceType sequenceType, boolean alignment) {
        StringBuilder result = new StringBuilder(residues.length());
        for (int i = 0; i < residues.length(); i++) {
            char c = residues.charAt(i);
            if (isValidResidue(c, sequenceType, alignment)) {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * @param allowGaps    true if gap characters are valid
     * @param allowUnknown true if the unknown residue character "?" is valid
     * @return the distinct characters that are not valid residues of the alphabet, in the order found, or null if
     * there are none
     */
    public static String containsInvalidResidues(CharSequence residues, SequenceDocument.Alphabet alphabet, boolean allowGaps, boolean allowUnknown) {
        SequenceType sequenceType = getSequenceType(alphabet);
        Set<Character> invalid = new LinkedHashSet<>();
        for (int i = 0; i < residues.length(); i++) {
            char c = residues.charAt(i);
            boolean valid = c == UNKNOWN ? allowUnknown : isValidResidue(c, sequenceType, allowGaps);
            if (!valid) {
                invalid.add(c);
            }
        }
        if (invalid.isEmpty()) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (char c : invalid) {
            result.append(c);
        }
        return result.toString();
    }
}
