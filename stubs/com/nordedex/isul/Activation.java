// Stand-in for com.nordedex.isul.Activation, part of ISUL, the online user licensing client library of the program's
// maker (not served by Maven Central or Debian). No licensing service is reached: this stand-in never holds an
// activation. Written from this program's callers only.
package com.nordedex.isul;

/**
 * An activation of the product on this computer, as the licensing service last validated it. Times are in seconds
 * since 1970.
 */
public interface Activation {

    /**
     * The subscription an activation belongs to.
     */
    interface Subscription {
        long getExpirationTime();
    }

    ValidationResult getValidationResult();

    /** @return true if the last validation was made without reaching the licensing service */
    boolean isOffline();

    boolean isExpiringSoon();

    boolean isActive();

    boolean isEmpty();

    boolean isTrial();

    /** @return the plan of the activation, e.g. "geneious_academic_personal" */
    String getType();

    String getProductCode();

    String getLicenseeName();

    String getLicensee();

    String getNodeFingerprint();

    long getExpiry();

    long getIssued();

    Subscription getSubscription();

    ActivationProperties getProperties();
}
