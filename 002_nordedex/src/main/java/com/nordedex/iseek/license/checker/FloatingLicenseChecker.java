/*
 * Base for strategies that wait for a floating license from a named source. Each refresh runs the
 * concurrent-user check and starts a background attempt to obtain the license. setActive stops the
 * user checker, calls claim when isAvailable says so, and sets released. Subclasses supply
 * isAvailable, obtain and claim, and may call showAvailableDialog, which offers the license and
 * starts ReleaseUnclaimedThread to give it back after five minutes.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;

abstract class FloatingLicenseChecker implements LicenseStrategy
{
    private final ConcurrentUserChecker userChecker;
    private final String licenseSource;
    private final LicensingMethod licensingMethod;
    /**
     * Static, so only one obtain runs at a time across every subclass; an attempt that finds
     * another in progress ends without trying.
     */
    private static final AtomicBoolean obtaining = new AtomicBoolean(false);

    FloatingLicenseChecker(String licenseSource, LicenseState licenseManager, LicensingMethod type)
    {
        this.licenseSource = licenseSource;
        userChecker = new ConcurrentUserChecker(licenseManager);
        licensingMethod = type;
    }

    @Override
    public LicensingMethod getMethod()
    {
       return licensingMethod;
    }

    @Override
    public void refresh()
    {
        userChecker.refresh();
        startObtaining();
    }

    private void startObtaining()
    {
        // A new thread per refresh keeps obtain off the caller's thread.
        new Thread("Try to obtain " + licenseSource + " license")
        {
            @Override
            public void run()
            {
                if (obtaining.compareAndSet(false, true))
                {
                    obtain();
                    obtaining.set(false);
                }
            }
        }.start();
    }

    /**
     * Set by setActive; ZalravioFloatingChecker reads it to stop obtaining after deactivation or
     * after a successful obtain.
     */
    volatile boolean released = false;

    @Override
    public void setActive(boolean active)
    {
        userChecker.setActive(active);
        if(isAvailable())
        {
            claim();
        }
        released = true;
    }

    protected abstract boolean isAvailable();

    protected abstract void obtain();

    protected String getReleaseMessage()
    {
        return "A floating license from " + licenseSource + " came available for you, but because you did not " +
                "claim it within five minutes, it was released again.  You are no longer in the queue for a license.";
    }

    protected abstract void claim();

    protected void showAvailableDialog()
    {
        final JLabel label = new JLabel();
        // Set only by the OK action and read by ReleaseUnclaimedThread; closing the dialog any
        // other way leaves it false.
        final AtomicBoolean claimed = new AtomicBoolean(false);

        Dialogs.DialogAction action = new Dialogs.DialogAction("OK")
        {
            @Override
            public boolean performed(GDialog dialog)
            {
                claimed.set(true);
                return Dialogs.OK.performed(dialog);
            }
        };

        final Dialogs.DialogOptions diag = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{action}, "License Obtained");

        // Started before showDialog, which can block until the user answers; the label lets the
        // thread find and close this dialog.
        new ReleaseUnclaimedThread(this, "Release unclaimed license", claimed, label).start();

        Dialogs.showDialog(diag, "A floating license is now available for you from "+ licenseSource +".  " +
                    "This license will be held for you for five minutes.  Please click 'OK' to claim the license.", label);
    }
}
