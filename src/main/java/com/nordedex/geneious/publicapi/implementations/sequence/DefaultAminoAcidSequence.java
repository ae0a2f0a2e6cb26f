package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;

import jebl.evolution.sequences.SequenceType;

import java.util.Date;

/**
 * A protein sequence held in memory.
 */
public class DefaultAminoAcidSequence extends DefaultSequenceDocument implements AminoAcidSequenceDocument {

    /**
     * Creates an empty sequence, to be read by {@link #fromXML(org.jdom.Element)}.
     */
    public DefaultAminoAcidSequence() {
    }

    public DefaultAminoAcidSequence(String name, CharSequence residues) {
        this(name, "", residues, null);
    }

    /**
     * @param created the creation date, or null for now
     */
    public DefaultAminoAcidSequence(String name, String description, CharSequence residues, Date created) {
        super(name, description, residues, created);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.AMINO_ACID;
    }
}
