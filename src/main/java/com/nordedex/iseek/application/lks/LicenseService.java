// Stand-in for the licence release service of the maker's licence key server (LKS), which is not rebuilt here: no
// licence key server is reached, and every release is refused, so the licence stays where it is.
package com.nordedex.iseek.application.lks;

/**
 * Releases licences from this computer through the licence key server, so they can be used elsewhere.
 */
public class LicenseService {

    /**
     * Asks the server to release a licence from this computer. Refused here: there is no licence key server.
     *
     * @param licenseKey    the licence key or token
     * @param licenseSecret the activation to release, if any
     * @return the server's answer; here always that the licence was not released
     */
    public LicenseReleaseResponse getReleaseResponse(String licenseKey, String licenseSecret) {
        return new LicenseReleaseResponse(false, LksClient.refused("release the license").getMessage());
    }
}
