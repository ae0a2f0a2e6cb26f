// Stand-in for com.nordedex.activation.MacLicenseService, part of the FlexNet trusted-storage activation library that
// the program ships with its FlexNet client (not served by Maven Central or Debian). No FlexNet activation service is
// here: this stand-in activates nothing and installs nothing (every install is refused). Written from this program's
// callers only.
package com.nordedex.activation;

/**
 * The FlexNet licensing service on a Mac.
 */
public final class MacLicenseService {
    private MacLicenseService() {
    }

    /**
     * Installs the service from the installer in the given folder. Always refused: the installer is not here.
     *
     * @throws IllegalStateException always
     */
    public static void install(String installerFolder) {
        throw new IllegalStateException("The FlexNet licensing service installer (" + installerFolder + ") is not available");
    }

    /**
     * @param checkOldLocation true to look where older versions of the service were installed
     * @return false: without the activation library this program can't use an installed service
     */
    public static boolean isInstalled(boolean checkOldLocation) {
        return false;
    }
}
