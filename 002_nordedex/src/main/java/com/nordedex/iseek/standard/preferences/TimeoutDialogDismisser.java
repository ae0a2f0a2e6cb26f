/*
 * Hides and then disposes the progress dialog held in the given ProxyTestTimeoutThread's dialogRef
 * when run.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;

class TimeoutDialogDismisser implements Runnable {
    final ProxyTestTimeoutThread thread;

    TimeoutDialogDismisser(ProxyTestTimeoutThread thread) {
        this.thread = thread;
    }

    public void run() {
        ((DelayDialog)thread.dialogRef.get()).setVisible(false);
        ((DelayDialog)thread.dialogRef.get()).dispose();
    }
}
