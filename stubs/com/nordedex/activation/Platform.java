// Stand-in for com.nordedex.activation.Platform, part of the FlexNet trusted-storage activation library that the
// program ships with its FlexNet client (not served by Maven Central or Debian). No FlexNet activation service is here:
// this stand-in activates nothing and only answers what platform this is. Written from this program's callers only.
package com.nordedex.activation;

/**
 * The platform the activation library runs on.
 */
public final class Platform {
    private Platform() {
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
