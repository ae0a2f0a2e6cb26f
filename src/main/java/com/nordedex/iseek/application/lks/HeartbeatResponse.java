package com.nordedex.iseek.application.lks;

/**
 * The licence key server's answer to a heartbeat.
 */
public class HeartbeatResponse {
    private final boolean licenseChanged;

    public HeartbeatResponse(boolean licenseChanged) {
        this.licenseChanged = licenseChanged;
    }

    /**
     * @return true if the licence was changed on the server, so that it must be fetched again
     */
    public boolean hasLicenseBeenChanged() {
        return licenseChanged;
    }
}
