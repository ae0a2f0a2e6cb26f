/*
 * Fallback launch failure that carries a caller-supplied message together with the error code.
 */
package com.nordedex.misc.java;

public class UnknownLaunchFailureException extends JavaLaunchFailureException {
    public UnknownLaunchFailureException(int errorCode, String message) {
        super(errorCode, message);
    }
}
