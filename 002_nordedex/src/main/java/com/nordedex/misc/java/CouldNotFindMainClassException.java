/*
 * Signals a launch failure in which the JVM could not locate the main class to run, keeping the
 * error code.
 */
package com.nordedex.misc.java;

public class CouldNotFindMainClassException extends JavaLaunchFailureException {
    public CouldNotFindMainClassException(int errorCode) {
        super(errorCode, "Geneious failed to find its main class to run. This generally happens when your VM options file is corrupt.");
    }
}
