package com.nordedex.geneious.publicapi.utilities;

/**
 * Gives the program access to parts of the utilities that plugins don't see.
 */
public final class UtilitiesAccessor {

    private UtilitiesAccessor() {
    }

    /**
     * @return the architecture of the installed operating system (e.g. "amd64", "aarch64"), which on Windows may
     * differ from that of this Java virtual machine
     */
    public static String getInstalledOSArchitecture() {
        if (SystemUtilities.isWindows()) {
            // a 32 bit process on 64 bit Windows sees the real architecture in PROCESSOR_ARCHITEW6432
            String wow64Architecture = System.getenv("PROCESSOR_ARCHITEW6432");
            if (wow64Architecture != null && !wow64Architecture.isEmpty()) {
                return wow64Architecture;
            }
            String architecture = System.getenv("PROCESSOR_ARCHITECTURE");
            if (architecture != null && !architecture.isEmpty()) {
                return architecture;
            }
        }
        return System.getProperty("os.arch", "");
    }

    /**
     * Forgets the image files made for icons in HTML, so that they are made again in the current temporary folder.
     */
    public static void clearIconUrlCache() {
        IconUtilities.clearIconUrlCache();
    }
}
