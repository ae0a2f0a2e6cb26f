/*
 * Floating strategy used while waiting for the license server: each obtain attempt retries the
 * server and tells the user once the license is checked out again. isAvailable is false, so
 * setActive never calls claim.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ServerFlexnetLicenseLoader;

public class FlexnetWaitingChecker extends FloatingLicenseChecker
{
    FlexnetWaitingChecker(LicenseState licenseManager)
    {
        super("FLEXnet", licenseManager, LicensingMethod.Geneious_waiting_for_flexnet);
    }
    @Override
    protected boolean isAvailable()
    {
        return false;
    }

    @Override
    protected void obtain()
    {
        // An InvalidLicenseException ends this attempt silently; the next refresh starts another.
        // Only a CheckedOut result shows the message.
        try
        {
            if (GeneiousLicenseImplementation.tryToGetFlexNetServerLicense(true) == ServerFlexnetLicenseLoader.QueuingState.CheckedOut)
            {
                Dialogs.showMessageDialog("Connection with the license server has been re-established.  You have regained your floating license",
                        "Connection Re-established",
                        null, Dialogs.DialogIcon.INFORMATION);
            }
        }
        catch(InvalidLicenseException e)
        {
        }
    }

    @Override
    protected void claim()
    {
    }
}
