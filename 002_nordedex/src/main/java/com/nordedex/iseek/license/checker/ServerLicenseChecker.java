/*
 * Strategy for a checked-out server or local license: refresh does nothing and setActive checks
 * the license back in whatever the flag.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.iseek.license.FlexnetLicenseInformation;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;

public class ServerLicenseChecker implements LicenseStrategy
{
    private final FlexnetLicenseInformation licenseInformation;
    private final LicensingMethod method;

    @Override
    public LicensingMethod getMethod()
    {
        return method;
    }

    ServerLicenseChecker(LicensingMethod method, LicenseState licenseManager)
    {
        this.method = method;
        // The cast needs the license information to be a FlexnetLicenseInformation, or
        // construction fails with ClassCastException; it is captured once, and LicenseChecker
        // builds a new strategy on each Flexnet method change.
        licenseInformation = (FlexnetLicenseInformation) licenseManager.getLicenseInformation();
    }

    @Override
    public void refresh()
    {
    }

    @Override
    public void setActive(boolean active)
    {
        licenseInformation.checkIn();
    }
}
