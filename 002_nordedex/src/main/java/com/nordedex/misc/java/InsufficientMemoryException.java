/*
 * Abstract parent for memory launch failures; its protected constructor leaves the message to
 * subclasses.
 */
package com.nordedex.misc.java;

public abstract class InsufficientMemoryException extends JavaLaunchFailureException {

    protected InsufficientMemoryException(int errorCode, String message) {
        super(errorCode, message);
    }
}
