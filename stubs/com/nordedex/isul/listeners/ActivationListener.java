// Stand-in for com.nordedex.isul.listeners.ActivationListener, part of ISUL, the online user licensing client library
// of the program's maker (not served by Maven Central or Debian). No licensing service is reached: no activation window
// is ever opened to activate from. Written from this program's callers only.
package com.nordedex.isul.listeners;

import com.nordedex.isul.LicensingSession;

/**
 * Asked to go on with what the user chose in the activation window.
 */
public interface ActivationListener extends ReleaseRequest {
    /**
     * @param useDefaultServer          true to activate with the maker's activation server
     * @param customActivationServerHost the activation server otherwise
     */
    void runActivation(LicensingSession session, boolean useDefaultServer, String customActivationServerHost);

    /**
     * Asked when the user wants to register a licence key or licence server rather than activate online.
     *
     * @param activationCode which kind of registration, e.g. "LEGACY_SERVER" or "SN_ACTIVATION"
     * @return true if the program took it over
     */
    boolean launchRegistration(String activationCode);
}
