/*
 * Abstract base for launch failures raised while creating the JVM, passing its code and message
 * up.
 */
package com.nordedex.misc.java;

public abstract class ErrorCreatingJvmException extends JavaLaunchFailureException {

    public ErrorCreatingJvmException(int errorCode, String message) {
        super(errorCode, message);
    }
}
