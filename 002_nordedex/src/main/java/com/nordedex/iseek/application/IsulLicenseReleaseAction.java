/*
 * Backs a license release action with ISUL licensing. getLicenseName builds the confirmation text
 * from the device's release quota. confirmRelease calls verifyAndActivate on the license manager
 * and reports success or the exception's message. canRelease allows the action only when ISUL
 * licensing is in use.
 */
package com.nordedex.iseek.application;

import com.nordedex.iseek.application.isul.IsulLicenseManager;
import com.nordedex.iseek.application.isul.IsulLicensingFactory;
import com.nordedex.isul.LicenseClient;
import com.nordedex.isul.ReleaseQuota;
import com.nordedex.isul.model.ReleaseRequest;

public class IsulLicenseReleaseAction extends LicenseReleaseAction {
    protected IsulLicenseReleaseAction() {
        super(null, null);
    }

    @Override
    LicenseReleaseResult confirmRelease() {
        // Any exception becomes a failed result carrying its message, so nothing propagates to the
        // caller.
        try {
            IsulLicenseManager licenseManager = IsulLicensingFactory.getInstance().getLicenseManager();
            licenseManager.verifyAndActivate();
            return new LicenseReleaseResult(true, "License has been released successfully");
        } catch(Exception e) {
            return new LicenseReleaseResult(false, e.getMessage());
        }
    }

    @Override
    String getLicenseName() {
        IsulLicenseManager licenseManager = IsulLicensingFactory.getInstance().getLicenseManager();
        LicenseClient licenseClient = IsulLicensingFactory.getInstance().getLicensingClient();
        // The quota is fetched only for an active activation; otherwise the generic text at the
        // end is used.
        if(licenseManager.getActivation() != null && licenseManager.getActivation().isActive()) {
            // Queried with an empty request array.
            ReleaseQuota quota = licenseClient.getReleaseQuota(new ReleaseRequest[0]);

            // For example, with a maximum of 3 over 30 days: 0 used gives "up to 3 times every 30
            // days", 1 used gives "2 release(s) available for the next 30 days", and 3 or more
            // used gives the limited-number text.
            if(quota.getStatus().isSuccess()) {
                String message = "<b>Are you sure you wish to release this device?</b><br/><br/>";
                if(quota.getUsedReleases() == 0) {
                    message = message + "You can release up to " + quota.getMaxReleases() + " times every " + quota.getPeriodDays() + " days.";
                    return message;
                }

                if(quota.getMaxReleases() - quota.getUsedReleases() <= 0) {
                    message = message + "Licenses can only be released a limited number of times.";
                    return message;
                }

                if(quota.getUsedReleases() > 0) {
                    message = message + "You have " + (quota.getMaxReleases() - quota.getUsedReleases()) + " release(s) available for the next " + quota.getPeriodDays() + " days.";
                    return message;
                }
            }
        }

        // Also reached when the quota status is not a success, and when the used count is
        // negative.
        String message = "<html><b>Are you sure you want to release your license? </b><br><br>Licenses can only be released a limited number of times. </a><br><br></html>";
        return message;
    }

    @Override
    boolean canRelease() {
        // Calls getInstance().getLicenseManager() fresh on each call, so the answer follows the
        // manager's current state.
        return IsulLicensingFactory.getInstance().getLicenseManager().isIsulLicensed();
    }
}
