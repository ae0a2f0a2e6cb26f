/*
 * Shows the shutdown delay dialog after one second, but only if shutdown has not finished by then
 * and the dialog is enabled.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

class DelayedShutdownDialogThread
        extends Thread {
    final AtomicBoolean finished;
    final boolean showDelayDialog;
    final DelayDialog dialog;

    DelayedShutdownDialogThread(ISeekFrame iSeekFrame, String threadName, AtomicBoolean atomicBoolean, boolean showDelayDialog, DelayDialog delayDialog) {
        super(threadName);
        this.finished = atomicBoolean;
        this.showDelayDialog = showDelayDialog;
        this.dialog = delayDialog;
    }

    @Override
    public void run() {
        // With this pause, a shutdown that sets the shared flag within a second never shows the
        // dialog. The flag is read on the Swing thread at the moment the dialog would appear.
        ThreadUtilities.sleep(1000L);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (!finished.get() && showDelayDialog) {
                    Logs.info("showing shutdown dialog now");
                    dialog.setVisible(true);
                }
            }
        });
    }
}
