package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

import java.util.Date;
import java.util.List;

/**
 * Makes a default sequence of the right kind for its residues: protein, nucleotide, or nucleotide with qualities
 * and traces.
 */
public final class SequenceDocumentFactory {

    private SequenceDocumentFactory() {
    }

    /**
     * @param residues    the residues, which may include gaps (e.g. a row of an alignment)
     * @param annotations the annotations, in the residues' coordinates
     * @param created     the creation date, or null for now
     * @param graph       the qualities and traces of a nucleotide sequence, for the same residues (gaps included);
     *                    null if it has none
     */
    public static DefaultSequenceDocument createSequenceDocument(boolean isProtein, String name, String description, CharSequence residues,
                                                                 List<SequenceAnnotation> annotations, Date created, ExtendedNucleotideGraph graph) {
        DefaultSequenceDocument sequence;
        if (isProtein) {
            sequence = new DefaultAminoAcidSequence(name, description, residues, created);
        } else if (graph != null) {
            sequence = new DefaultNucleotideGraphSequence(name, description, residues, created, graph);
        } else {
            sequence = new DefaultNucleotideSequence(name, description, residues, created);
        }
        sequence.setSequenceAndAnnotations(residues, annotations);
        return sequence;
    }
}
