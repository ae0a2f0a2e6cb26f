package com.nordedex.geneious.publicapi;

import java.lang.ref.SoftReference;

/**
 * A reference to an object that may be cleared when memory runs low (e.g. a panel that can be rebuilt).
 *
 * @param <T> the type of the object
 */
public class GeneiousSoftReference<T> extends SoftReference<T> {

    /**
     * @param referent the object, or null
     */
    public GeneiousSoftReference(T referent) {
        super(referent);
    }
}
