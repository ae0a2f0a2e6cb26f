// Stand-in for com.nordedex.activation.OsSpecificDirectory, part of the FlexNet trusted-storage activation library that
// the program ships with its FlexNet client (not served by Maven Central or Debian). No FlexNet activation service is
// here: this stand-in activates nothing and only names the platform's directory. Written from this program's callers
// only.
package com.nordedex.activation;

/**
 * The name of the directory that holds the activation library's native files for this platform.
 */
public final class OsSpecificDirectory {
    private OsSpecificDirectory() {
    }

    /**
     * @return "mac", "windows64"/"windows32" or "linux64"/"linux32"
     */
    public static String getDirectory() {
        String bits = System.getProperty("os.arch", "").contains("64") ? "64" : "32";
        if (Platform.isMac()) {
            return "mac";
        }
        return (Platform.isWindows() ? "windows" : "linux") + bits;
    }
}
