package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

/**
 * A list of unaligned sequences, nucleotide, protein or both.
 */
public interface SequenceListDocument extends PluginDocument {
    List<NucleotideSequenceDocument> getNucleotideSequences();

    List<AminoAcidSequenceDocument> getAminoAcidSequences();
}
