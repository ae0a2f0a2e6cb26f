/*
 * A memory launch failure for when the combined memory requested exceeds what the system has,
 * keeping the error code.
 */
package com.nordedex.misc.java;

public class InvalidMaxHeapSizeException extends InsufficientMemoryException {
    public InvalidMaxHeapSizeException(int errorCode) {
        super(errorCode, "Attempted to start Geneious with combined memory usage greater than what the system has.");
    }
}
