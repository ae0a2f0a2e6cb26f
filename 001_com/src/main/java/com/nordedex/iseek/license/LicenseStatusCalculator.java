/*
 * Works out a LicenseStatus from a LicenseState, checking the clock, expiry, level and enabled
 * flag in that order before entitlement expiry.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductName;

final class LicenseStatusCalculator {

    private final LicenseState license;

    LicenseStatusCalculator(LicenseState license) {
        this.license = license;
    }

    /**
     * Every instance hashes to 0 and equals any other instance whatever its license, so hashCode
     * stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LicenseStatusCalculator;
    }

    LicenseStatus getStatus(boolean includeEntitlementExpiry) {
        if (!license.isClockValid()) {
            return LicenseStatus.ForcedDeactivated;
        }
        if (license.isExpiredNow()) {
            return LicenseStatus.Expired;
        }
        if (license.getLicenseInformation().getLicenseType().getLevel().equals(Level.Standard)) {
            return LicenseStatus.NoLicense;
        }
        if (!license.isFeaturesEnabled()) {
            return LicenseStatus.UserDeactivated;
        }
        // With no expiry date and an ultra version below the current one, an otherwise active
        // license counts as Expired.
        if (includeEntitlementExpiry && !hasEffectiveExpiry()) {
            return LicenseStatus.Expired;
        }
        return LicenseStatus.Active;
    }

    private boolean hasEffectiveExpiry() {
        if (license.getLicenseInformation().getExpiryDate() != null) {
            return true;
        }
        return license.getLicenseInformation().getUltraVersion() >= ProductName.getCurrentUltraVersion();
    }


    LicenseStatus getStatus() {
        if (!license.isClockValid()) {
            return LicenseStatus.ForcedDeactivated;
        }
        return getStatus(true);
    }

    /**
     * A grace license passes every check except entitlement expiry; an ultra version of -1 is
     * never one.
     */
    final boolean isGraceLicense() {
        if (license.getLicenseInformation().getUltraVersion() == -1) {
            return false;
        }
        return getStatus(false).activeLicense() && !getStatus(true).activeLicense();
    }



}
