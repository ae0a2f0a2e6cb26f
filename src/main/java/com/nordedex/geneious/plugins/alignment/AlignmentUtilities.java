package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the document operations the program makes for aligners: their ids and selection signatures, and the
 * naming, ordering and properties of the alignments they make.
 */
public final class AlignmentUtilities {

    private AlignmentUtilities() {
    }

    /**
     * @param alphabet                           the alphabet the operation aligns
     * @param matchIfAlsoMatchesForOtherAlphabet whether the operation also accepts documents that would suit the
     *                                           other alphabet; a selection of sequences or an alignment suits only
     *                                           one alphabet, so the signatures are the same either way
     * @param minimumSequences                   the fewest sequences to align
     * @return signatures accepting at least minimumSequences sequences of the alphabet (sequence documents or lists),
     * or one alignment of at least that many
     */
    public static DocumentSelectionSignature[] createSelectionSignatures(SequenceDocument.Alphabet alphabet, boolean matchIfAlsoMatchesForOtherAlphabet,
                                                                         int minimumSequences) {
        if (alphabet == SequenceDocument.Alphabet.PROTEIN) {
            return new DocumentSelectionSignature[]{
                    DocumentSelectionSignature.forProteinSequences(minimumSequences, Integer.MAX_VALUE),
                    DocumentSelectionSignature.forProteinAlignment(minimumSequences, Integer.MAX_VALUE)};
        }
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(minimumSequences, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideAlignment(minimumSequences, Integer.MAX_VALUE)};
    }

    /**
     * @param prefix   the aligner's id prefix
     * @param alphabet the alphabet of the operation, or null for the one that handles both
     * @return prefix for the operation for both alphabets, prefix_NUCLEOTIDE (or _PROTEIN) for an operation for one
     * alphabet, and prefix_NUCLEOTIDE_ONLY (or _PROTEIN_ONLY) for one that doesn't also match for the other alphabet
     */
    public static String createUniqueId(String prefix, SequenceDocument.Alphabet alphabet, boolean matchIfAlsoMatchesForOtherAlphabet) {
        if (alphabet == null) {
            return prefix;
        }
        return prefix + "_" + alphabet.name() + (matchIfAlsoMatchesForOtherAlphabet ? "" : "_ONLY");
    }

    /**
     * @param refine    true if an existing alignment was refined
     * @param documents the documents aligned
     * @return the name of the new alignment, made from the documents' names
     */
    public static String createAlignmentName(boolean refine, AnnotatedPluginDocument[] documents) {
        if (documents.length == 0) {
            return "Alignment";
        }
        String first = documents[0].getName();
        if (documents.length == 1) {
            return first + (refine ? " refined" : " alignment");
        }
        if (documents.length == 2) {
            return first + " & " + documents[1].getName() + " alignment";
        }
        return first + " & " + (documents.length - 1) + " others alignment";
    }

    /**
     * Moves the sequences whose references are given to the front, in the order given, keeping the order of the
     * others. The references and the sequences are reordered together.
     *
     * @param references    the reference of each sequence (null for a sequence not linked to a document)
     * @param sequences     the sequences, as many as references
     * @param firstSequences the references of the sequences to put first (see {@link AlignmentSequences#getSequenceOrder()})
     */
    public static void sortBySequenceOrder(List<SequenceAlignmentDocument.ReferencedSequence> references, SequenceDocument[] sequences,
                                           List<SequenceAlignmentDocument.ReferencedSequence> firstSequences) {
        if (firstSequences.isEmpty()) {
            return;
        }
        List<Integer> order = new ArrayList<>();
        for (SequenceAlignmentDocument.ReferencedSequence first : firstSequences) {
            int index = references.indexOf(first);
            if (index >= 0 && !order.contains(index)) {
                order.add(index);
            }
        }
        for (int i = 0; i < references.size(); i++) {
            if (!order.contains(i)) {
                order.add(i);
            }
        }
        List<SequenceAlignmentDocument.ReferencedSequence> sortedReferences = new ArrayList<>();
        SequenceDocument[] sortedSequences = new SequenceDocument[references.size()];
        for (int i = 0; i < order.size(); i++) {
            sortedReferences.add(references.get(order.get(i)));
            sortedSequences[i] = sequences[order.get(i)];
        }
        for (int i = 0; i < order.size(); i++) {
            references.set(i, sortedReferences.get(i));
            sequences[i] = sortedSequences[i];
        }
    }

    /**
     * Gives an alignment made from another one's sequences (e.g. a phylogeny built from it, whose sequences were made
     * from the residues alone) the original's properties: the annotations of each sequence (matched by name), the
     * annotations on the consensus, the contig reference sequence and whether end gaps are free.
     */
    public static void copyAlignmentProperties(SequenceAlignmentDocument from, DefaultAlignmentDocument to) {
        to.setFreeEndGapAlignment(from.isFreeEndGapAlignment());
        to.setAnnotationsOnConsensus(copy(from.getAnnotationsOnConsensus()));
        for (int i = 0; i < to.getNumberOfSequences(); i++) {
            SequenceDocument target = to.getSequence(i);
            for (int j = 0; j < from.getNumberOfSequences(); j++) {
                SequenceDocument source = from.getSequence(j);
                if (!source.getName().equals(target.getName())) {
                    continue;
                }
                if (source.getSequenceLength() == target.getSequenceLength()) {
                    to.setAnnotations(i, copy(source.getSequenceAnnotations()), false);
                }
                if (j == from.getContigReferenceSequenceIndex()) {
                    to.setContigReferenceSequenceIndex(i);
                }
                break;
            }
        }
    }

    private static List<SequenceAnnotation> copy(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> copies = new ArrayList<>(annotations.size());
        for (SequenceAnnotation annotation : annotations) {
            copies.add(annotation.copy());
        }
        return copies;
    }
}
