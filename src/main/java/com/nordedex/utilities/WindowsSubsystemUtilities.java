package com.nordedex.utilities;

import java.io.File;

/**
 * The Windows Subsystem for Linux, which some wrapped programs need on Windows.
 */
public final class WindowsSubsystemUtilities {

    private WindowsSubsystemUtilities() {
    }

    private static boolean isInstalled() {
        String systemRoot = System.getenv("SystemRoot");
        File windows = new File(systemRoot != null ? systemRoot : "C:\\Windows");
        return new File(new File(windows, "System32"), "wsl.exe").isFile();
    }

    /**
     * @param isLoadTime true when checked as the program's plugin loads, false when it is about to run
     * @return why the program can't run here, or null if the Windows Subsystem for Linux is installed
     */
    public static String getErrorMessage(String programName, boolean isLoadTime) {
        if (isInstalled()) {
            return null;
        }
        String problem = programName + " needs the Windows Subsystem for Linux (WSL), which isn't installed on this computer.";
        return isLoadTime ? problem + " Install WSL to use it." : problem + " Install WSL and try again.";
    }
}
