package com.nordedex.geneious.privateApi;

import java.util.Objects;

/**
 * Two values kept together, for a method that has two things to return.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public final class Pair<A, B> {
    private final A itemA;
    private final B itemB;

    public Pair(A itemA, B itemB) {
        this.itemA = itemA;
        this.itemB = itemB;
    }

    /**
     * @return the first value
     */
    public A getItemA() {
        return itemA;
    }

    /**
     * @return the second value
     */
    public B getItemB() {
        return itemB;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(itemA, other.itemA) && Objects.equals(itemB, other.itemB);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemA, itemB);
    }

    @Override
    public String toString() {
        return "(" + itemA + ", " + itemB + ")";
    }
}
