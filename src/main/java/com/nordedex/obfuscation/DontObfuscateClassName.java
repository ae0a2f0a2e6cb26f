package com.nordedex.obfuscation;

/**
 * Marker: the name of a class implementing this interface must stay as written, because it is
 * looked up by name (reflection, serialized JSON types, CLI actions found by classpath scanning).
 */
public interface DontObfuscateClassName {
}
