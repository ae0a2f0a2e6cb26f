// Stand-in for com.macrovision.flexlm.License, the Java client of the FlexNet (FLEXlm) licence server (a commercial
// product, not served by Maven Central or Debian). This stand-in has no licence server behind it: every licence
// request is refused with a FlexlmException, so the program takes its own no-licence path. Written from this
// program's callers only.
package com.macrovision.flexlm;

/**
 * A licence for one feature, checked out from a licence source.
 */
public class License {
    private final FeatureSpecifier feature;
    private int queueMode = 0;

    /**
     * @param feature the feature to check out
     * @param source  the licence source to check it out from
     */
    public License(FeatureSpecifier feature, LicenseSource source) {
        this.feature = feature;
    }

    /**
     * @param queueMode 0 to fail a checkout when no seat is free, 2 to wait in the server's queue for one
     */
    public void setQueueMode(int queueMode) {
        this.queueMode = queueMode;
    }

    /**
     * Checks out seats of the feature. Always refused here: there is no licence server to give them.
     *
     * @throws FlexlmException always
     */
    public boolean checkout(int seats) throws FlexlmException {
        throw FlexlmException.refused("Cannot check out " + seats + " seats of " + feature + " in queue mode " + queueMode);
    }

    /**
     * Returns the checked-out seats. Nothing to do here: no checkout ever succeeds, so nothing is checked out.
     */
    public void checkin() throws FlexlmException {
        // nothing is ever checked out (see above)
    }

    /**
     * @return true while a queued checkout waits for a seat; never here, as checkouts are refused, not queued
     */
    public boolean checkoutIsStillQueued() throws FlexlmException {
        return false;
    }

    /**
     * @return the feature checked out, or null if none is; always null here, as no checkout succeeds
     */
    public Feature getFeature() throws FlexlmException {
        return null;
    }
}
