package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductName;

/**
 * Returns the status of a license, such as whether it is expired etc.
 *
 */
final class LicenseStatusChecker {

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LicenseStatusChecker;
    }

    private final LicenseManager2 license;

    LicenseStatusChecker(LicenseManager2 license) {
        this.license = license;
    }

    /**
     * Get the status of the current license.
     *
     * @param checkUltraVersion if set, a license without an expiry date must also cover the current ultra version to be active
     * @return the status of the license
     */
    LicenseStatus checkStatus(boolean checkUltraVersion) {
        if (!license.isDateUntampered()) {
            return LicenseStatus.ForcedDeactivated;
        }
        if (license.isExpired()) {
            return LicenseStatus.Expired;
        }
        if (license.getLicenseInformation().getLicenseType().getLevel().equals(Level.Standard)) {
            return LicenseStatus.NoLicense;
        }
        if (!license.isFeaturesEnabled()) {
            return LicenseStatus.UserDeactivated;
        }
        if (checkUltraVersion && !hasValidExpiry()) {
            return LicenseStatus.Expired;
        }

        return LicenseStatus.Active;
    }

    private boolean hasValidExpiry() {
        if (license.getLicenseInformation().getExpiryDate() != null) {
            return true;
        }
        return license.getLicenseInformation().getUltraVersion() >= ProductName.getCurrentUltraVersion();
    }

    /**
     * Get the status of the current license.  It first checks the date and then licence information for
     * the status information.
     *
     * @return the status of the license
     */
    LicenseStatus getStatus() {
        if (!license.isDateUntampered()) {
            return LicenseStatus.ForcedDeactivated;
        }
        return checkStatus(true);
    }

    /**
     * @return whether the current license is active when the ultra version is ignored but not
     * when it is checked. Always false when the license has no ultra version.
     */
    final boolean isLicenseLapsing() {
        if (license.getLicenseInformation().getUltraVersion() == -1) {
            return false;
        }
        return checkStatus(false).activeLicense() && !checkStatus(true).activeLicense();
    }
}
