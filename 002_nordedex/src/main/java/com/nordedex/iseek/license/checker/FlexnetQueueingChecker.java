/*
 * Floating strategy for the queued server license: each obtain attempt switches to the queued
 * license once the queue reports CheckedOut. isAvailable is true, so setActive calls claim, which
 * does nothing.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ServerFlexnetLicenseLoader;

public class FlexnetQueueingChecker extends FloatingLicenseChecker
{
    FlexnetQueueingChecker(LicenseState licenseManager)
    {
        super("FLEXnet", licenseManager, LicensingMethod.Geneious_queueing_for_flexnet);
    }

    @Override
    protected boolean isAvailable()
    {
        return true;
    }

    @Override
    protected synchronized void obtain()
    {
        // Nothing happens in any other queuing state; the next refresh starts another attempt.
        if(ServerFlexnetLicenseLoader.getQueuingState() == ServerFlexnetLicenseLoader.QueuingState.CheckedOut)
            GeneiousLicenseImplementation.switchToQueuedFlexNetLicense();
    }

    @Override
    protected void claim()
    {
    }
}
