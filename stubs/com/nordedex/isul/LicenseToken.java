// Stand-in for com.nordedex.isul.LicenseToken, part of ISUL, the online user licensing client library of the program's
// maker (not served by Maven Central or Debian). No licensing service is reached: this stand-in never holds a licence.
// Written from this program's callers only.
package com.nordedex.isul;

/**
 * The licence data kept on this computer: the activation with who it is for.
 */
public interface LicenseToken {

    /**
     * The entitlement (seat of an organisation's licence) an activation uses.
     */
    interface Entitlement {
        boolean isEmpty();

        String getName();

        /** @return true if the entitlement was given since the licence data was last refreshed */
        boolean isNew();
    }

    boolean hasActivation();

    Activation getActivation();

    Entitlement getEntitlement();

    String getEntitlementName();

    String getOrganisation();

    boolean isNodeLocked();

    boolean isAnonymous();

    ValidationResult getValidationResult();
}
