package com.nordedex.geneious.publicapi.implementations;

import java.util.Arrays;

/**
 * The pairings of a list of reads: for each read, the index of its mate (-1 for none) and the expected distance to
 * it. Immutable; {@link #withMates(int, int, int)} returns a changed copy.
 */
public final class PairedReadManager {
    private final int[] mates;
    private final int[] expectedDistances;

    /**
     * @param readCount the number of reads, none of them paired
     */
    public PairedReadManager(int readCount) {
        mates = new int[readCount];
        Arrays.fill(mates, -1);
        expectedDistances = new int[readCount];
    }

    private PairedReadManager(int[] mates, int[] expectedDistances) {
        this.mates = mates;
        this.expectedDistances = expectedDistances;
    }

    public int getReadCount() {
        return mates.length;
    }

    /**
     * @return the index of the mate of read index, or -1 if it has none
     */
    public int getMateIndex(int index) {
        return mates[index];
    }

    public int getMateExpectedDistance(int index) {
        return expectedDistances[index];
    }

    /**
     * @return a copy in which reads index1 and index2 are mates (any earlier mates of theirs are unpaired)
     */
    public PairedReadManager withMates(int index1, int index2, int expectedDistance) {
        if (index1 == index2) {
            throw new IllegalArgumentException("A read can't be its own mate: " + index1);
        }
        int[] newMates = mates.clone();
        int[] newDistances = expectedDistances.clone();
        for (int index : new int[]{index1, index2}) {
            if (newMates[index] >= 0) {
                newMates[newMates[index]] = -1;
            }
        }
        newMates[index1] = index2;
        newMates[index2] = index1;
        newDistances[index1] = expectedDistance;
        newDistances[index2] = expectedDistance;
        return new PairedReadManager(newMates, newDistances);
    }
}
