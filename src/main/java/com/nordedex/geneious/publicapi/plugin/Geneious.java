package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.utilities.VersionUtilities;

/**
 * What kind of run this is (client or server, headless, command line) and which plugin API version it offers.
 */
public class Geneious {
    /** Major version of the plugin API; plugins whose maximum API version is lower can't be loaded. */
    private static final int MAJOR_API_VERSION = 4;
    /** Minor version of the plugin API; plugins asking for a higher minimum minor version can't be loaded. */
    private static final int MINOR_API_VERSION = 60;

    /** Class present only in the server edition. */
    private static final String SERVER_CLASS = "com.nordedex.geneiousserver.GeneiousServer";

    private static volatile boolean headless = false;
    private static volatile boolean commandLine = false;
    private static volatile Boolean server = null;

    private Geneious() {
    }

    /**
     * @return true if this run has no user interface: no windows or dialogs may be shown.
     */
    public static boolean isHeadless() {
        return headless;
    }

    public static void setHeadlessMode(boolean headlessMode) {
        headless = headlessMode;
    }

    /**
     * @return true if this run was started from the command line to perform a task and exit
     */
    public static boolean isCommandLine() {
        return commandLine;
    }

    public static void setCommandLineMode(boolean commandLineMode) {
        commandLine = commandLineMode;
    }

    /**
     * @return true if this is the server edition: its main class is on the class path.
     */
    public static boolean isServer() {
        Boolean isServer = server;
        if (isServer == null) {
            try {
                Class.forName(SERVER_CLASS, false, Geneious.class.getClassLoader());
                isServer = true;
            } catch (ClassNotFoundException e) {
                isServer = false;
            }
            server = isServer;
        }
        return isServer;
    }

    /**
     * @return true if this is the desktop client rather than the server edition (a client may still run headless)
     */
    public static boolean isClient() {
        return !isServer();
    }

    /**
     * @return the plugin API version in the form major.minor
     */
    public static String getApiVersion() {
        return MAJOR_API_VERSION + "." + MINOR_API_VERSION;
    }

    public static int getMajorApiVersion() {
        return MAJOR_API_VERSION;
    }

    public static int getMinorApiVersion() {
        return MINOR_API_VERSION;
    }

    /**
     * @return the program's name as the user sees it
     */
    public static String getName() {
        return ProductName.getName();
    }

    /**
     * @return the program's version, e.g. "2025.1.0"
     */
    public static String getVersion() {
        return ProductName.getVersion();
    }

    /**
     * @return the major release the running version belongs to: the newest {@link MajorVersion} that isn't newer
     * than {@link #getVersion()}, or null if the version is unknown
     */
    public static MajorVersion getMajorVersion() {
        MajorVersion running = null;
        for (MajorVersion majorVersion : MajorVersion.values()) {
            if (VersionUtilities.compareIgnoringMinorVersionNumbers(majorVersion.toString(), getVersion()) <= 0) {
                running = majorVersion;
            }
        }
        return running;
    }

    /**
     * Major releases of Geneious, oldest first. Document formats record the major version they were last changed
     * in, and exports can be made compatible with an older major version. {@link #toString()} gives the version
     * as major.minor, e.g. "7.1".
     */
    public enum MajorVersion {
        Version6_0("6.0"),
        Version7_1("7.1"),
        Version8_0("8.0"),
        Version2025_1("2025.1");

        private final String version;

        MajorVersion(String version) {
            this.version = version;
        }

        /**
         * @param version a version string such as "7.1", "7.1.5" or "2023.2.1"; only its first two numbers count
         * @return the major version with the same first two numbers, or null if the string isn't such a version
         */
        public static MajorVersion forVersion(String version) {
            if (version == null) {
                return null;
            }
            String[] parts = version.trim().split("\\.");
            if (parts.length < 2) {
                return null;
            }
            String majorAndMinor = parts[0] + "." + parts[1];
            for (MajorVersion majorVersion : values()) {
                if (majorVersion.version.equals(majorAndMinor)) {
                    return majorVersion;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return version;
        }
    }
}
