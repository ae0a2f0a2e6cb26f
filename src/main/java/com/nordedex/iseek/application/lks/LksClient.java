// Stand-in for the client of the maker's licence key server (LKS), which is not rebuilt here: no licence key server is
// reached, and every request is refused with an LksException, so the program's own no-licence path runs.
package com.nordedex.iseek.application.lks;

import java.io.IOException;

/**
 * Asks the licence key server whether a licence key or token is still activated.
 */
public class LksClient {

    /**
     * Asks whether the licence has been changed on the server (renewed, upgraded or revoked) since it was activated.
     *
     * @param keyOrToken   the licence key, or the licence token of an LKS 2 licence
     * @param activationId the activation of the token, or null for a key
     * @throws LksException always: there is no licence key server here
     * @throws IOException  if the server could not be reached
     */
    public HeartbeatResponse sendHeartbeat(String keyOrToken, String activationId) throws LksException, IOException {
        throw refused("check the license");
    }

    /**
     * @return the refusal of a request that can't be made: no licence key server is reached from this program
     */
    static LksException refused(String request) {
        return new LksException("The license key server is not available to " + request + ".", LksException.NOT_SENT, false);
    }
}
