/*
 * Floating strategy that polls for a license from its source and offers it through
 * showAvailableDialog. obtain tests LicenseManager.checked and released, tests them again under
 * the copier lock, and stops when the current method is already Zalravio. LicenseManager.checked
 * stays true while the switch is attempted. claim, also used by ZalravioFallbackChecker, obtains a
 * floating feature and releases it at once.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseManager;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ZalravioLicenseGetter;
import com.zalravio.License;
import com.zalravio.LicenseException;

class ZalravioFloatingChecker extends FloatingLicenseChecker
{
    private final LicenseState licenseManager;

    ZalravioFloatingChecker(LicenseState licenseManager, LicensingMethod method)
    {
        super("Zalravio", licenseManager, method);
        this.licenseManager = licenseManager;
    }

    @Override
    protected boolean isAvailable()
    {
        return LicenseManager.isEnabled();
    }

    @Override
    protected void obtain()
    {
        boolean obtained = false;
        // Tested once without the lock so the lock is not taken when nothing can be done, and
        // again inside it because another thread may have changed the flags meanwhile.
        if(!LicenseManager.checked && !released)
        {
            synchronized (licenseManager.getCopier())
            {
                if (GeneiousLicenseImplementation.currentLicensingMethod() != LicensingMethod.Zalravio)
                {
                    if (!LicenseManager.checked && !released)
                    {
                        LicenseManager.checked = true;
                        obtained = GeneiousLicenseImplementation.switchToZalravioLicenseIfPossible(ZalravioLicenseGetter.NotificationLevel.Polling);
                        // A successful switch sets released, so later refreshes stop polling.
                        if (obtained)
                            released = true;
                        LicenseManager.checked = false;
                    }
                }
                else
                    return;
            }
        }

        // The dialog is shown after the lock is released, so the copier lock is not held while the
        // user decides.
        if (obtained)
            showAvailableDialog();
    }

    @Override
    protected String getReleaseMessage()
    {
        // Adds how to rejoin the queue; ReleaseUnclaimedThread shows this text.
        return super.getReleaseMessage() + "  If you want to join the queue again, please restart Geneious or connect " +
                "to Zalravio again using \"Activate License\" in the Help menu.";
    }

    @Override
    protected void claim()
    {
        obtainAndRelease();
    }

    /**
     * A LicenseException from obtain or release ends the call quietly; checked is reset in finally
     * on every path.
     */
    static void obtainAndRelease()
    {
        License l = LicenseManager.newLicense();
        int floatingFeature = 2015363072;
        LicenseManager.checked = true;
        try
        {
            l.obtain(floatingFeature, true);
            l.release();
        }
        catch (LicenseException e)
        {
            return;
        }
        finally
        {
            LicenseManager.checked = false;
        }
    }
}
