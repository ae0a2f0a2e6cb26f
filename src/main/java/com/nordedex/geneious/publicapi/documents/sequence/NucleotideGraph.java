package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * The quality values and chromatogram traces of a sequenced nucleotide sequence. Residue indices start at 0.
 * Traces are indexed by nucleotide: 0 = A, 1 = C, 2 = G, 3 = T.
 */
public interface NucleotideGraph {
    /** the number of trace channels, one per nucleotide */
    int NUCLEOTIDE_COUNT = 4;

    /**
     * @return the number of residues the qualities and chromatogram positions are given for
     */
    int getSequenceLength();

    boolean hasSequenceQualities();

    /**
     * @param residueIndex index of a residue, from 0
     * @return its quality (a phred score), or -1 if it has none (e.g. it is a gap)
     */
    int getSequenceQuality(int residueIndex);

    boolean hasChromatogramValues();

    /**
     * @return the number of positions in the chromatogram traces
     */
    int getChromatogramLength();

    /**
     * @param nucleotide 0 = A, 1 = C, 2 = G, 3 = T
     * @param position   a position in the traces, from 0
     * @return the trace value
     */
    int getChromatogramValue(int nucleotide, int position);

    /**
     * @param residueIndex index of a residue, from 0
     * @return the position of the residue's peak in the traces, or -1 if it has none (e.g. it is a gap)
     */
    int getSequenceChromatogramPosition(int residueIndex);
}
