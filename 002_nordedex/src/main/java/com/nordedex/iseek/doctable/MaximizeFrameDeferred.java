package com.nordedex.iseek.doctable;

import javax.swing.SwingUtilities;

class MaximizeFrameDeferred implements Runnable {
    final DocumentTableClosure16 task;

    MaximizeFrameDeferred(DocumentTableClosure16 task) {
        this.task = task;
    }

    public void run() {
        SwingUtilities.invokeLater(new MaximizeFrameDeferredTwice(this));
    }
}
