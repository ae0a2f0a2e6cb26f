package com.nordedex.utilities;

/**
 * An int value that, unlike {@link Integer}, can be subclassed (e.g. to be displayed differently) and is
 * still treated as a whole number by searches and columns.
 */
public class ExtendableInteger extends Number implements Comparable<ExtendableInteger> {

    private final int value;

    public ExtendableInteger(int value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public int compareTo(ExtendableInteger other) {
        return Integer.compare(value, other.value);
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((ExtendableInteger) other).value == value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
