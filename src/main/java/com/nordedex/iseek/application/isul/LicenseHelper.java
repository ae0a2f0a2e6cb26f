package com.nordedex.iseek.application.isul;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.isul.IsulActivation;
import com.nordedex.isul.ValidationResult;
import com.nordedex.isul.listeners.ValidationListener;

/**
 * Keeps the program's licence in step with the online licensing: when a background check finds the activation
 * valid while the program runs without a licence, or the other way round (e.g. the subscription was renewed or
 * expired), the licence is loaded again.
 */
public class LicenseHelper implements ValidationListener {
    private final IsulLicenseManager licenseManager;

    LicenseHelper(IsulLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public void onValidationFinished(String reason, IsulActivation activation) {
        boolean valid = activation != null && activation.isActivated() && activation.getValidationResult() == ValidationResult.OK;
        if (licenseManager.isIsulLicensingActive() && valid != License.isProVersion()) {
            IsulLicenseManager.reloadLicensing();
        }
    }
}
