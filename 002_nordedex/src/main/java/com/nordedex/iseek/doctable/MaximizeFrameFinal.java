/*
 * Final step of the deferred chain: maximizes the frame that is reached through the chained
 * runnables, both horizontally and vertically.
 */
package com.nordedex.iseek.doctable;

import javax.swing.JFrame;

class MaximizeFrameFinal implements Runnable {
    final MaximizeFrameDeferredTwice deferredTwice;

    MaximizeFrameFinal(MaximizeFrameDeferredTwice deferredTwice) {
        this.deferredTwice = deferredTwice;
    }

    public void run() {
        deferredTwice.deferred.task.frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
    }
}
