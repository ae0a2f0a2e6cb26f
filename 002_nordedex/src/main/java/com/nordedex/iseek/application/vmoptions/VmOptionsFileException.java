/*
 * Abstract checked base type that lets callers catch every vm options file error in one clause;
 * its constructors only forward message and cause.
 */
package com.nordedex.iseek.application.vmoptions;

public abstract class VmOptionsFileException extends Exception {
    public VmOptionsFileException() {
    }

    public VmOptionsFileException(String message) {
        super(message);
    }

    public VmOptionsFileException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmOptionsFileException(Throwable cause) {
        super(cause);
    }
}
