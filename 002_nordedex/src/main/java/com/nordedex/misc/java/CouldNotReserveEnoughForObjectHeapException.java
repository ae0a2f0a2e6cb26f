/*
 * A memory launch failure for when the requested heap could not be reserved even though it is
 * within the system's memory, keeping the error code.
 */
package com.nordedex.misc.java;

public class CouldNotReserveEnoughForObjectHeapException extends InsufficientMemoryException {
    public CouldNotReserveEnoughForObjectHeapException(int errorCode) {
        super(errorCode, "Could not reserve the specified amount of memory for Geneious (although it's within the amount the system has).");
    }
}
