package com.nordedex.utilities;

/**
 * Receives values one at a time, e.g. messages read by a background listener.
 *
 * @param <T> the type of value handled
 */
public interface Callback<T> {

    /**
     * @param value the value received
     * @return true when the value was dealt with (including deliberately ignored)
     */
    boolean handle(T value);
}
