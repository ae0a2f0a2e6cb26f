package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import jebl.evolution.sequences.SequenceType;

import java.util.Date;

/**
 * A DNA or RNA sequence held in memory.
 */
public class DefaultNucleotideSequence extends DefaultSequenceDocument implements NucleotideSequenceDocument {

    /**
     * Creates an empty sequence, to be read by {@link #fromXML(org.jdom.Element)}.
     */
    public DefaultNucleotideSequence() {
    }

    public DefaultNucleotideSequence(String name, CharSequence residues) {
        this(name, "", residues, null);
    }

    /**
     * @param created the creation date, or null for now
     */
    public DefaultNucleotideSequence(String name, String description, CharSequence residues, Date created) {
        super(name, description, residues, created);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.NUCLEOTIDE;
    }
}
