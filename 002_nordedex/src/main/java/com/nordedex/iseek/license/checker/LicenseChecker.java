/*
 * Keeps one LicenseStrategy for the current licensing method and forwards check, stop and
 * revalidate to it. The listener from createListener swaps the strategy when the method changes,
 * deactivating the old one first; the initial NoOpChecker reports no method, so the first change
 * always replaces it. create may be called once per process and runs a first check.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;
import com.zalravio.License;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LicenseChecker
{
    /**
     * Static, so a second create anywhere in the process fails, even with a different
     * LicenseState.
     */
    private static final AtomicBoolean created = new AtomicBoolean(false);

    private LicenseStrategy current = new NoOpChecker();
    private final LicenseState licenseState;

    private LicenseChecker(LicenseState licenseManager)
    {
        this.licenseState = licenseManager;
    }

    public LicensingMethod.ChangeListener createListener()
    {
        return new LicensingMethod.ChangeListener()
        {
            @Override
            public void methodChanged(LicensingMethod value, LicenseState licenseManager)
            {
                // A repeat of the current method keeps the strategy, except for the three Flexnet_
                // methods, which always get a new one built from the license passed in.
                if(value == current.getMethod() && !isFlexnetMethod(value))
                    return;

                // The old strategy is deactivated before the new one is built, so for example the
                // old messenger is closed before a new one joins the group.
                current.setActive(false);
                current = createStrategy(value, licenseManager);
            }

            boolean isFlexnetMethod(LicensingMethod value)
            {
                return Arrays.asList(LicensingMethod.Flexnet_borrowed, LicensingMethod.Flexnet_local,
                        LicensingMethod.Flexnet_server).contains(value);
            }

            LicenseStrategy createStrategy(LicensingMethod method, LicenseState license)
            {
                switch(method)
                {
                    case Geneious:
                        return new ConcurrentUserChecker(license);

                    case Zalravio:
                        return new KeyServerMonitor(license);

                    case Geneious_waiting_for_zalravio:
                        // Picks ZalravioFloatingChecker when License allows external polling to be
                        // disabled, and ZalravioFallbackChecker otherwise.
                        if(License.canDisableExternalPolling())
                            return new ZalravioFloatingChecker(license, method);
                        else
                            return new ZalravioFallbackChecker();

                    case Flexnet_server:
                        return new ServerLicenseChecker(LicensingMethod.Flexnet_server, license);

                    case Geneious_queueing_for_flexnet:
                        return new FlexnetQueueingChecker(license);

                    case Geneious_waiting_for_flexnet:
                        return new FlexnetWaitingChecker(license);

                    case Flexnet_local:
                        return new ServerLicenseChecker(LicensingMethod.Flexnet_local, license);

                    case Flexnet_borrowed:
                        return new NoOpChecker();

                    case ISUL:
                        return new IsulChecker();

                    // Any enum value not listed here fails at once.
                    default:
                        throw new IllegalStateException("Invalid licensing method " + method);
                }
            }
        };
    }

    public static LicenseChecker create(LicenseState licenseManager)
    {

        if(created.getAndSet(true))
            throw new IllegalStateException("Can create checker only once");
        LicenseChecker checker = new LicenseChecker(licenseManager);
        // The first check runs before the checker is returned.
        checker.check();
        return checker;
    }

    /**
     * Not under the copier lock; ConcurrentUserChecker takes that lock itself in refresh.
     */
    public void check()
    {
        current.refresh();
    }

    /**
     * Stops checking, as the program shuts down: the current check gives back what it holds (e.g. a floating
     * licence) and stops listening to other copies of the program.
     */
    public void stop()
    {
        synchronized(licenseState.getCopier())
        {
            current.setActive(false);
        }
    }

    /**
     * Passes true; what that means is up to the strategy, and ZalravioFallbackChecker acts only on
     * false.
     */
    public void revalidate()
    {
        synchronized(licenseState.getCopier())
        {
            current.setActive(true);
        }
    }
}
