package com.nordedex.utilities.parsing;

/**
 * Whether the Java runtime is recent enough for this program.
 */
public final class JavaVersionCheck {

    /** The oldest Java feature version the program is built for. */
    private static final int REQUIRED_MAJOR_VERSION = 17;

    private JavaVersionCheck() {
    }

    /**
     * @return true if the running Java is older than the program needs
     */
    public static boolean isOutdated() {
        return JavaVersion.majorVersion < REQUIRED_MAJOR_VERSION;
    }

    /**
     * @return the oldest Java version the program runs on, e.g. "17"
     */
    public static String getRequiredVersion() {
        return Integer.toString(REQUIRED_MAJOR_VERSION);
    }

    /**
     * @return the version of the running Java, e.g. "17.0.9"
     */
    public static String getRunningVersion() {
        return System.getProperty("java.version");
    }
}
