package com.nordedex.misc.java;

/**
 * A Java virtual machine that was launched failed to start or run; the exit code says how it ended.
 */
public class JavaLaunchFailureException extends Exception {

    private final int errorCode;

    public JavaLaunchFailureException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * @return the exit code of the Java process
     */
    public int getErrorCode() {
        return errorCode;
    }
}
