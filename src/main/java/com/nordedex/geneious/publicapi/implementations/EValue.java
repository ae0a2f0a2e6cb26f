package com.nordedex.geneious.publicapi.implementations;

/**
 * The expectation value of a similarity search hit: smaller values are better matches.
 */
public final class EValue implements Comparable<EValue> {
    private final double value;

    public EValue(double value) {
        this.value = value;
    }

    @Override
    public int compareTo(EValue other) {
        return Double.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EValue && Double.compare(value, ((EValue) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return value == 0 ? "0" : String.format("%.2e", value);
    }
}
