// Stand-in for com.nordedex.activation.WindowsLicenseService, part of the FlexNet trusted-storage activation library
// that the program ships with its FlexNet client (not served by Maven Central or Debian). No FlexNet activation service
// is here: this stand-in activates nothing and installs nothing (every install is refused). Written from this program's
// callers only.
package com.nordedex.activation;

import jebl.util.ProgressListener;

/**
 * The FlexNet licensing service on Windows.
 */
public final class WindowsLicenseService {
    private static final WindowsLicenseService INSTANCE = new WindowsLicenseService();

    private WindowsLicenseService() {
    }

    public static WindowsLicenseService getInstance() {
        return INSTANCE;
    }

    /**
     * Installs the service. Always refused: the installer is not here.
     *
     * @throws IllegalStateException always
     */
    public void install(ProgressListener progress) {
        throw new IllegalStateException("The FlexNet licensing service installer is not available");
    }

    /**
     * @return false: without the activation library this program can't use an installed service
     */
    public boolean isInstalled() {
        return false;
    }
}
