package com.nordedex.iseek.license.checker;

import com.nordedex.iseek.license.LicenseManager2;
import com.nordedex.iseek.license.LicensingMethod;
import com.zalravio.License;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LicenseChecker
{
    private static final AtomicBoolean created = new AtomicBoolean(false);

    private LicenseStrategy current = new NoOpChecker();
    private final LicenseManager2 licenseState;

    private LicenseChecker(LicenseManager2 licenseManager)
    {
        this.licenseState = licenseManager;
    }

    public LicensingMethod.ChangeListener createListener()
    {
        return new LicensingMethod.ChangeListener()
        {
            @Override
            public void methodChanged(LicensingMethod value, LicenseManager2 licenseManager)
            {
                if(value == current.getMethod() && !isFlexnetMethod(value))
                    return;

                current.setActive(false);
                current = createStrategy(value, licenseManager);
            }

            boolean isFlexnetMethod(LicensingMethod value)
            {
                return Arrays.asList(LicensingMethod.Flexnet_borrowed, LicensingMethod.Flexnet_local,
                        LicensingMethod.Flexnet_server).contains(value);
            }

            LicenseStrategy createStrategy(LicensingMethod method, LicenseManager2 license)
            {
                switch(method)
                {
                    case Geneious:
                        return new ConcurrentUserChecker(license);

                    case Zalravio:
                        return new KeyServerMonitor(license);

                    case Geneious_waiting_for_zalravio:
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

                    default:
                        throw new IllegalStateException("Invalid licensing method " + method);
                }
            }
        };
    }

    public static LicenseChecker create(LicenseManager2 licenseManager)
    {

        if(created.getAndSet(true))
            throw new IllegalStateException("Can create checker only once");
        LicenseChecker checker = new LicenseChecker(licenseManager);
        checker.check();
        return checker;
    }

    public void check()
    {
        current.refresh();
    }

    public void revalidate()
    {
        synchronized(licenseState.getStateUpdater())
        {
            current.setActive(true);
        }
    }
}
