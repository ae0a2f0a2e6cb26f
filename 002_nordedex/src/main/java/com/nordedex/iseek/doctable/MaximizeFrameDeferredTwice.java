/*
 * Adds one more event-queue hop, so that MaximizeFrameFinal runs only after events queued before
 * this run.
 */
package com.nordedex.iseek.doctable;

import javax.swing.SwingUtilities;

class MaximizeFrameDeferredTwice implements Runnable {
    final MaximizeFrameDeferred deferred;

    MaximizeFrameDeferredTwice(MaximizeFrameDeferred deferred) {
        this.deferred = deferred;
    }

    public void run() {
        SwingUtilities.invokeLater(new MaximizeFrameFinal(this));
    }
}
