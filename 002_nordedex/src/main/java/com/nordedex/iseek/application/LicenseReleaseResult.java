/*
 * Holds whether a license can be released and the message to show, as built by
 * LicenseReleaseAction.release().
 */
package com.nordedex.iseek.application;

class LicenseReleaseResult {
    boolean releasable;
    String message;

    public LicenseReleaseResult(boolean releasable, String message) {
        this.message = message;
        this.releasable = releasable;
    }

    public boolean isReleasable() {
        return releasable;
    }

    public String getMessage() {
        return message;
    }
}
