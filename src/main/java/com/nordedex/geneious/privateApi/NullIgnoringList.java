package com.nordedex.geneious.privateApi;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link ArrayList} that never holds null: adding null does nothing, and a list made from a collection leaves
 * out the collection's nulls. Used for lists of documents looked up one by one, where a document that no longer
 * exists comes back as null.
 *
 * @param <E> the type of the elements
 */
public class NullIgnoringList<E> extends ArrayList<E> {

    public NullIgnoringList() {
    }

    /**
     * @param elements the elements to start with; nulls among them are left out
     */
    public NullIgnoringList(Collection<? extends E> elements) {
        super(elements.size());
        addAll(elements);
    }

    /**
     * Adds the element unless it is null.
     *
     * @return true if the element was added
     */
    @Override
    public boolean add(E element) {
        return element != null && super.add(element);
    }

    /**
     * Inserts the element unless it is null.
     */
    @Override
    public void add(int index, E element) {
        if (element != null) {
            super.add(index, element);
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> elements) {
        boolean changed = false;
        for (E element : elements) {
            changed |= add(element);
        }
        return changed;
    }
}
