package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.sequences.SequenceType;

import java.util.List;

/**
 * Sequences aligned to each other: every sequence has the same length, with gaps ('-'). A sequence may refer to
 * the stored document it came from. A contig is an alignment of reads, possibly against a reference sequence.
 */
public interface SequenceAlignmentDocument extends PluginDocument {

    /**
     * The stored sequence an aligned sequence came from.
     */
    final class ReferencedSequence {
        private final URN urn;

        /**
         * @param urn the URN of the stored sequence document
         */
        public ReferencedSequence(URN urn) {
            this.urn = urn;
        }

        public URN getURN() {
            return urn;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ReferencedSequence && urn.equals(((ReferencedSequence) o).urn);
        }

        @Override
        public int hashCode() {
            return urn.hashCode();
        }

        @Override
        public String toString() {
            return urn.toString();
        }
    }

    /**
     * @return the aligned sequences, in order
     */
    List<SequenceDocument> getSequences();

    /**
     * @param index from 0
     */
    SequenceDocument getSequence(int index);

    int getNumberOfSequences();

    /**
     * @return {@link SequenceType#NUCLEOTIDE} or {@link SequenceType#AMINO_ACID}
     */
    SequenceType getSequenceType();

    /**
     * @param index index of a sequence
     * @return the stored document the sequence came from, or null if it refers to none or the document can't be found
     */
    AnnotatedPluginDocument getReferencedDocument(int index);

    /**
     * @param index    index of a sequence
     * @param document the stored document the sequence came from, or null to remove the reference
     */
    void setReferencedDocument(int index, AnnotatedPluginDocument document);

    /**
     * @param index             index of a sequence
     * @param referencedSequence the stored sequence the sequence came from, or null to remove the reference
     */
    void setReferencedSequence(int index, ReferencedSequence referencedSequence);

    /**
     * @return the index of the reference sequence of a contig, or -1 if there is none
     */
    int getContigReferenceSequenceIndex();

    /**
     * @return true if this alignment is a contig (an assembly of reads)
     */
    boolean isContig();

    /**
     * @return true if gaps at the ends of sequences were not penalised when aligning
     */
    boolean isFreeEndGapAlignment();

    /**
     * @return the annotations on the consensus sequence
     */
    List<SequenceAnnotation> getAnnotationsOnConsensus();

    boolean canSetAnnotationsOnConsensus();

    void setAnnotationsOnConsensus(List<SequenceAnnotation> annotations);

    /**
     * @return true if {@link #setAnnotations(int, List, boolean)} may be called
     */
    boolean canSetAnnotations();

    /**
     * @param index             index of a sequence
     * @param annotations       its new annotations, indexed on the aligned (gapped) sequence
     * @param applyToReferenced true to change the referenced document too when the alignment is saved
     */
    void setAnnotations(int index, List<SequenceAnnotation> annotations, boolean applyToReferenced);

    /**
     * Replaces a sequence's residues, annotations and graph.
     *
     * @param index             index of a sequence
     * @param sequence          the new residues, with gaps, as long as the alignment
     * @param annotations       the new annotations, indexed on the gapped sequence
     * @param graph             the new qualities and traces, or null for none
     * @param applyToReferenced true to change the referenced document too when the alignment is saved
     */
    void updateSequence(int index, CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean applyToReferenced);

    /**
     * @return true if the alignment's sequences can be changed
     */
    boolean isEditable();

    /**
     * @param index index of a sequence to remove
     */
    void removeSequence(int index);

    /**
     * @param uniqueTaxonNames true to make the taxon names unique by appending a number to repeated names
     * @return the alignment as a jebl alignment, one taxon per sequence, named after the sequence
     */
    Alignment asJeblAlignment(boolean uniqueTaxonNames);
}
