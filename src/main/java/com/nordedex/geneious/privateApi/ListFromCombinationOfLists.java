package com.nordedex.geneious.privateApi;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A read-only list that shows several lists one after another as one list, without copying them. Changes to the
 * lists show through.
 *
 * @param <E> the type of the elements
 */
public final class ListFromCombinationOfLists<E> extends AbstractList<E> {
    private final List<List<E>> lists;

    private ListFromCombinationOfLists(List<List<E>> lists) {
        this.lists = new ArrayList<List<E>>(lists);
    }

    /**
     * @param lists the lists, in the order their elements are to appear
     * @return a list of the elements of all the lists
     */
    public static <E> List<E> of(List<List<E>> lists) {
        return new ListFromCombinationOfLists<E>(lists);
    }

    @Override
    public E get(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
        int remaining = index;
        for (List<E> list : lists) {
            if (remaining < list.size()) {
                return list.get(remaining);
            }
            remaining -= list.size();
        }
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
    }

    @Override
    public int size() {
        int size = 0;
        for (List<E> list : lists) {
            size += list.size();
        }
        return size;
    }
}
