/*
 * Waits five minutes (300000 ms) after a floating license is offered. If OK was not pressed by
 * then, it closes the offer dialog through CloseDialogTask, tells the user the license was
 * released, sets Flexnet_local as the preferred method and reloads the license.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;

class ReleaseUnclaimedThread extends Thread
{
    final AtomicBoolean claimed;
    final JLabel label;
    final FloatingLicenseChecker owner;

    ReleaseUnclaimedThread(FloatingLicenseChecker owner, String name, AtomicBoolean claimed, JLabel label)
    {
        super(name);
        this.owner = owner;
        this.claimed = claimed;
        this.label = label;
    }

    @Override
    public void run()
    {
        ThreadUtilities.sleep(300000);
        if(!claimed.get())
        {
            try
            {
                // invokeAndWait returns only after CloseDialogTask has run, so the offer is gone
                // before the next message appears; an interruption or a failure in the task ends
                // this thread with a RuntimeException.
                ThreadUtilities.invokeAndWait(new CloseDialogTask(this));
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            catch (InvocationTargetException e)
            {
                throw new RuntimeException(e);
            }
            Dialogs.showMessageDialog(owner.getReleaseMessage(), "No Longer In Queue");
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
            GeneiousLicenseImplementation.reload(false);
        }
    }
}
