package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.implementations.PairedReadManager;

/**
 * A list of reads in which some reads are paired with a mate read sequenced from the other end of the same fragment.
 */
public interface PairedReads {
    /**
     * @param index index of a read
     * @return the index of its mate, or -1 if it has none
     */
    int getMateIndex(int index);

    /**
     * @param index index of a read that has a mate
     * @return the expected distance between the read and its mate
     */
    int getMateExpectedDistance(int index);

    /**
     * @return all the pairings, or null if they are only available read by read
     */
    PairedReadManager getImmutablePairedReadManager();
}
