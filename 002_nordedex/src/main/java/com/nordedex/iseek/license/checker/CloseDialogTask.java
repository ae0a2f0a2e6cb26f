/*
 * Disposes the dialog that holds the given thread's label, found as the label's top-level
 * ancestor, and does nothing when the label is not in a window.
 */
package com.nordedex.iseek.license.checker;

import javax.swing.JDialog;

class CloseDialogTask implements Runnable
{
    final ReleaseUnclaimedThread thread;

    CloseDialogTask(ReleaseUnclaimedThread thread)
    {
        this.thread = thread;
    }

    @Override
    public void run()
    {
        JDialog dialog = (JDialog) thread.label.getTopLevelAncestor();
        if(dialog != null)
            dialog.dispose();
    }
}
