package com.nordedex.utilities;

/**
 * Told when something it watches was created or changed.
 */
public interface UpdateListener {

    /**
     * @param updated what was updated, or null if the listener needs no detail
     */
    void updated(Object updated);
}
