package com.nordedex.obfuscation;

/**
 * Marker: the method names of a class implementing this interface must stay as written, because
 * they are called reflectively or across a boundary that is not renamed with the class.
 */
public interface DontObfuscateMethodNames {
}
