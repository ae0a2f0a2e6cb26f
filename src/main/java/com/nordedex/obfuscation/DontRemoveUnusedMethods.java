package com.nordedex.obfuscation;

/**
 * Marker: methods of a class implementing this interface must be kept even when nothing in the
 * program calls them directly (they are reached by reflection).
 */
public interface DontRemoveUnusedMethods {
}
