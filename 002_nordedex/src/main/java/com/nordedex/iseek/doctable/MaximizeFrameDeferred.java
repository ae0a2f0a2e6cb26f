/*
 * When run, posts a MaximizeFrameDeferredTwice to the Swing event queue with invokeLater, pushing
 * the work one more turn later.
 */
package com.nordedex.iseek.doctable;

import javax.swing.SwingUtilities;

class MaximizeFrameDeferred implements Runnable {
    final MaximizeFrameLater task;

    MaximizeFrameDeferred(MaximizeFrameLater task) {
        this.task = task;
    }

    public void run() {
        SwingUtilities.invokeLater(new MaximizeFrameDeferredTwice(this));
    }
}
