package com.nordedex.geneious.publicapi.utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list that holds its elements (typically listeners) only weakly: an element that nothing else refers to
 * drops out of the list by itself. Safe to use from several threads; iteration works on a snapshot.
 *
 * @param <T> the type of the elements
 */
public class WeakReferenceList<T> implements Iterable<T> {
    private final List<WeakReference<T>> references = new ArrayList<>();

    public synchronized void add(T element) {
        references.add(new WeakReference<>(element));
    }

    /**
     * Removes the element (each time it was added), compared by identity.
     */
    public synchronized void remove(T element) {
        references.removeIf(reference -> {
            T referent = reference.get();
            return referent == null || referent == element;
        });
    }

    /**
     * @return the elements still alive, in the order they were added
     */
    public synchronized List<T> toList() {
        List<T> list = new ArrayList<>(references.size());
        Iterator<WeakReference<T>> iterator = references.iterator();
        while (iterator.hasNext()) {
            T element = iterator.next().get();
            if (element == null) {
                iterator.remove();
            } else {
                list.add(element);
            }
        }
        return list;
    }

    /**
     * Iterates over a snapshot of the elements still alive.
     */
    @Override
    public Iterator<T> iterator() {
        return toList().iterator();
    }
}
