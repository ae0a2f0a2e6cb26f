package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Collection helpers.
 */
public final class CollectionUtilities {

    private CollectionUtilities() {
    }

    /**
     * @return a new list with the elements in their natural order; the given collection is not changed
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Comparable> List<T> sortedCopy(Collection<T> elements) {
        List<T> copy = new ArrayList<>(elements);
        Collections.sort((List) copy);
        return copy;
    }
}
