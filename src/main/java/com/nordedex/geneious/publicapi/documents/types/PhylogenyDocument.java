package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;

import java.util.List;

/**
 * Trees together with the alignment of the sequences at their tips, one sequence per taxon. The alignment may have
 * tracks on its consensus.
 */
public interface PhylogenyDocument extends SameTaxaTreesDocument, SequenceAlignmentDocument, SequenceTrack.Manager.Provider {
    /**
     * Replaces a sequence's residues, annotations and graph.
     *
     * @param index             index of a sequence
     * @param sequence          the new residues, with gaps, as long as the alignment
     * @param annotations       the new annotations, indexed on the gapped sequence
     * @param graph             the new qualities and traces, or null for none
     * @param applyToReferenced true to change the referenced document too
     * @param keepTracks        true to keep the sequence's tracks, false to drop them
     */
    void updateSequence(int index, CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean applyToReferenced, boolean keepTracks);
}
