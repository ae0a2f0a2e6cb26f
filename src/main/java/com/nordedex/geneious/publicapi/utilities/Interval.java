package com.nordedex.geneious.publicapi.utilities;

/**
 * A range of integers from a minimum (inclusive) to a maximum (exclusive), e.g. indices into a string.
 */
public final class Interval implements Iterable<Integer> {
    private final int min;
    private final int maxExclusive;

    /**
     * @param min          the first value in the interval
     * @param maxExclusive one more than the last value in the interval
     */
    public Interval(int min, int maxExclusive) {
        if (maxExclusive < min) {
            throw new IllegalArgumentException("maxExclusive " + maxExclusive + " is less than min " + min);
        }
        this.min = min;
        this.maxExclusive = maxExclusive;
    }

    public int getMin() {
        return min;
    }

    /**
     * The same as {@link #getMin()}.
     */
    public int getFrom() {
        return min;
    }

    public int getMaxExclusive() {
        return maxExclusive;
    }

    /**
     * The same as {@link #getMaxExclusive()}.
     */
    public int getToExclusive() {
        return maxExclusive;
    }

    public int getMaxInclusive() {
        return maxExclusive - 1;
    }

    /**
     * @return the values of the interval in increasing order
     */
    @Override
    public java.util.Iterator<Integer> iterator() {
        return java.util.stream.IntStream.range(min, maxExclusive).iterator();
    }
}
