package com.nordedex.utilities;

/**
 * A long value that, unlike {@link Long}, can be subclassed (e.g. {@link LongDisplayedAsBytes}) and is still
 * treated as a whole number by searches and columns.
 */
public class ExtendableLong extends Number implements Comparable<ExtendableLong> {

    private final long value;

    public ExtendableLong(long value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return (int) value;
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
    public int compareTo(ExtendableLong other) {
        return Long.compare(value, other.value);
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((ExtendableLong) other).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
