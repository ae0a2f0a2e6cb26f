package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;

import javax.swing.SwingUtilities;

/**
 * Maximizes the frame after several deferrals on the event dispatch thread.
 */
class MaximizeFrameLater implements Runnable {
    final ISeekDocumentFrame frame;

    MaximizeFrameLater(ISeekDocumentFrame frame) {
        this.frame = frame;
    }

    /**
     * Adds one more deferral on the event queue and leaves the rest to MaximizeFrameDeferred.
     */
    public void run() {
        SwingUtilities.invokeLater(new MaximizeFrameDeferred(this));
    }
}
