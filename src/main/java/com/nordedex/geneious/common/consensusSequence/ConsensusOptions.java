package com.nordedex.geneious.common.consensusSequence;

/**
 * How {@link ConsensusSequenceGenerator} counts the characters of an alignment column.
 */
public final class ConsensusOptions {

    private final boolean ignoreGaps;
    private final boolean ignoreEndGaps;
    private final boolean ignoreReferenceSequence;

    /**
     * @param ignoreGaps              true to count only residues, so the consensus has no gaps: a column of nothing but
     *                                gaps is left out. False to count a gap like a residue, so a column where gaps are
     *                                most common is a gap in the consensus.
     * @param ignoreEndGaps           true not to count the gaps before the first and after the last residue of each
     *                                sequence (e.g. in a free end gap alignment, where they mean only that the sequence
     *                                doesn't reach that far)
     * @param ignoreReferenceSequence true not to count the reference sequence of a contig, so the consensus is that of
     *                                the sequences assembled to it
     */
    public ConsensusOptions(boolean ignoreGaps, boolean ignoreEndGaps, boolean ignoreReferenceSequence) {
        this.ignoreGaps = ignoreGaps;
        this.ignoreEndGaps = ignoreEndGaps;
        this.ignoreReferenceSequence = ignoreReferenceSequence;
    }

    boolean isIgnoreGaps() {
        return ignoreGaps;
    }

    boolean isIgnoreEndGaps() {
        return ignoreEndGaps;
    }

    boolean isIgnoreReferenceSequence() {
        return ignoreReferenceSequence;
    }
}
