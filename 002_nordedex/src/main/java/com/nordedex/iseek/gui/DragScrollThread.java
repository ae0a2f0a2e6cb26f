/*
 * Polls every 100 ms while the tree's dragScrolling flag stays set, queueing a ScrollToMouseTask
 * on the GUI thread each time; clearing the flag ends the loop.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class DragScrollThread extends Thread {
    final ServiceTree tree;

    DragScrollThread(ServiceTree tree, String name) {
        super(name);
        this.tree = tree;
    }

    public void run() {
        while (tree.dragScrolling) {
            ThreadUtilities.sleep(100);
            ThreadUtilities.invokeNowOrLater(new ScrollToMouseTask(this));
        }
    }
}
