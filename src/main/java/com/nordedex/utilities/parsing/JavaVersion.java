package com.nordedex.utilities.parsing;

/**
 * The version of the Java runtime this program runs on.
 */
public final class JavaVersion {

    /** The feature (major) version, e.g. 17. */
    public static final int majorVersion = Runtime.version().feature();

    /**
     * Holds only a constant and is never instantiated.
     */
    private JavaVersion() {
    }
}
