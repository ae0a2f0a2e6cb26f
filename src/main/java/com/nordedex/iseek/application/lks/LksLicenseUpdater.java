// Stand-in for the licence update client of the maker's licence key server (LKS), which is not rebuilt here: no licence
// key server is reached, and every update is refused with an LksException.
package com.nordedex.iseek.application.lks;

import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseToken;

import java.io.IOException;

/**
 * Fetches a licence that was changed on the licence key server (renewed or upgraded).
 */
public final class LksLicenseUpdater {
    private LksLicenseUpdater() {
    }

    /**
     * @param lksToken the licence token in use
     * @param response the heartbeat answer that said the licence changed
     * @return the new licence token
     * @throws LksException always: there is no licence key server here
     */
    public static LicenseToken updateLicense(String lksToken, HeartbeatResponse response) throws LksException, InvalidLicenseException, IOException {
        throw LksClient.refused("fetch the updated license");
    }
}
