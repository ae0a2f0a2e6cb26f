/*
 * Watchdog thread for the proxy test. It waits about ten seconds and then does nothing if
 * testFinished is set. Otherwise it marks connected false and hands a TimeoutDialogDismisser to
 * ThreadUtilities.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class ProxyTestTimeoutThread extends Thread {
    final AtomicBoolean testFinished;
    final AtomicBoolean connected;
    final AtomicReference dialogRef;

    ProxyTestTimeoutThread(String threadName, AtomicBoolean testFinished, AtomicBoolean connected, AtomicReference dialogRef) {
        super(threadName);
        this.testFinished = testFinished;
        this.connected = connected;
        this.dialogRef = dialogRef;
    }

    public void run() {
        //allow maximum 10 second timeout
        long startTime = System.currentTimeMillis();
        // The loop checks elapsed time only, not testFinished, so it always sleeps in 500 ms
        // steps, about 20 sleeps, before looking at the flags.
        while(System.currentTimeMillis() - startTime < 10000) {
            ThreadUtilities.sleep(500);
        }
        // A finished test keeps whatever result it set in connected.
        if(testFinished.get()) {
            return;
        }
        connected.set(false);
        ThreadUtilities.invokeNowOrLater(new TimeoutDialogDismisser(this));
    }
}
