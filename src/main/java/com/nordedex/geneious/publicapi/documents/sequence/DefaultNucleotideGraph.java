package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A nucleotide graph held in arrays.
 */
public class DefaultNucleotideGraph implements ExtendedNucleotideGraph {
    private final int[] qualities;
    private final int[][] chromatogramValues;
    private final int[] chromatogramPositions;

    /**
     * @param qualities             quality of each residue (-1 for none), or null if there are no qualities
     * @param chromatogramValues    the four traces (A, C, G, T), or null if there are no traces
     * @param chromatogramPositions trace position of each residue (-1 for none), or null if there are no traces
     */
    public DefaultNucleotideGraph(int[] qualities, int[][] chromatogramValues, int[] chromatogramPositions) {
        if (chromatogramValues != null && (chromatogramValues.length != NUCLEOTIDE_COUNT || chromatogramPositions == null)) {
            throw new IllegalArgumentException("Traces need one array per nucleotide and the position of each residue");
        }
        if (qualities != null && chromatogramPositions != null && qualities.length != chromatogramPositions.length) {
            throw new IllegalArgumentException("Qualities and trace positions must be given for the same residues");
        }
        this.qualities = qualities;
        this.chromatogramValues = chromatogramValues;
        this.chromatogramPositions = chromatogramPositions;
    }

    /**
     * @param graph           the graph of an ungapped sequence
     * @param gappedSequence  the same sequence with gaps ('-') inserted
     * @return the graph of gappedSequence: the residues keep their qualities and trace positions, gaps get -1
     */
    public static ExtendedNucleotideGraph createNucleotideGraphAdjustedForGapInsertion(NucleotideGraph graph, CharSequence gappedSequence) {
        int length = gappedSequence.length();
        int[] qualities = graph.hasSequenceQualities() ? new int[length] : null;
        int[] positions = graph.hasChromatogramValues() ? new int[length] : null;
        int residue = 0;
        for (int i = 0; i < length; i++) {
            boolean gap = gappedSequence.charAt(i) == '-';
            if (!gap && residue >= graph.getSequenceLength()) {
                throw new IllegalArgumentException("The gapped sequence has more residues than the graph (" + graph.getSequenceLength() + ")");
            }
            if (qualities != null) {
                qualities[i] = gap ? -1 : graph.getSequenceQuality(residue);
            }
            if (positions != null) {
                positions[i] = gap ? -1 : graph.getSequenceChromatogramPosition(residue);
            }
            if (!gap) {
                residue++;
            }
        }
        int[][] traces = null;
        if (graph.hasChromatogramValues()) {
            traces = new int[NUCLEOTIDE_COUNT][graph.getChromatogramLength()];
            for (int nucleotide = 0; nucleotide < NUCLEOTIDE_COUNT; nucleotide++) {
                for (int position = 0; position < traces[nucleotide].length; position++) {
                    traces[nucleotide][position] = graph.getChromatogramValue(nucleotide, position);
                }
            }
        }
        return new DefaultNucleotideGraph(qualities, traces, positions);
    }

    @Override
    public int getSequenceLength() {
        return qualities != null ? qualities.length : chromatogramPositions != null ? chromatogramPositions.length : 0;
    }

    @Override
    public boolean hasSequenceQualities() {
        return qualities != null;
    }

    @Override
    public int getSequenceQuality(int residueIndex) {
        if (qualities == null) {
            throw new IllegalStateException("This graph has no qualities");
        }
        return qualities[residueIndex];
    }

    @Override
    public boolean hasChromatogramValues() {
        return chromatogramValues != null;
    }

    @Override
    public int getChromatogramLength() {
        return chromatogramValues != null ? chromatogramValues[0].length : 0;
    }

    @Override
    public int getChromatogramValue(int nucleotide, int position) {
        if (chromatogramValues == null) {
            throw new IllegalStateException("This graph has no chromatogram");
        }
        return chromatogramValues[nucleotide][position];
    }

    @Override
    public int getSequenceChromatogramPosition(int residueIndex) {
        if (chromatogramPositions == null) {
            throw new IllegalStateException("This graph has no chromatogram");
        }
        return chromatogramPositions[residueIndex];
    }
}
