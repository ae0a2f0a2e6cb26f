package com.nordedex.utilities;

/**
 * A mutable counter that can be shared with inner classes and helper methods.
 */
public class Counter {

    private int value;

    public Counter(int start) {
        value = start;
    }

    /**
     * @return the current value, then advances the counter by one.
     */
    public int next() {
        return value++;
    }
}
