package com.nordedex.iseek.application.lks;

/**
 * The licence key server's answer to a request to release a licence from this computer.
 */
public class LicenseReleaseResponse {
    private final boolean releasable;
    private final String message;

    public LicenseReleaseResponse(boolean releasable, String message) {
        this.releasable = releasable;
        this.message = message;
    }

    /**
     * @return true if the licence was released
     */
    public boolean canLicenseBeRelease() {
        return releasable;
    }

    /**
     * @return why not, or a confirmation
     */
    public String getMessage() {
        return message;
    }
}
