package com.nordedex.utilities;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtilities {

    private ArrayUtilities() {
    }

    /**
     * @return a new array of the same type holding the first length elements (padded with nulls if longer)
     */
    public static <T> T[] copyOf(T[] array, int length) {
        return Arrays.copyOf(array, length);
    }
}
