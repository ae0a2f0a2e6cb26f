// Stand-in for the activation client of the maker's licence key server (LKS), which is not rebuilt here: no licence key
// server is reached, and every activation is refused with an LksException, so no licence token is ever made.
package com.nordedex.iseek.application.lks;

import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseToken;

/**
 * Activates licence keys with the licence key server, which answers with a licence token for this computer.
 */
public class LksActivationClient {

    /**
     * Activates a licence key entered by the user.
     *
     * @throws LksException always: there is no licence key server here
     */
    public LicenseToken createToken(String licenseKey) throws LksException, InvalidLicenseException {
        throw LksClient.refused("activate the license key");
    }

    /**
     * Activates a licence key given in the administrator's settings.
     *
     * @throws LksException always: there is no licence key server here
     */
    public LicenseToken getToken(String licenseKey) throws LksException, InvalidLicenseException {
        throw LksClient.refused("activate the license key");
    }

    /**
     * Renews the activation of a licence token.
     *
     * @throws LksException always: there is no licence key server here
     */
    public LicenseToken preActivate(String lksToken) throws LksException, InvalidLicenseException {
        throw LksClient.refused("renew the license");
    }
}
