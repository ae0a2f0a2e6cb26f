/*
 * While the table's headerDragScrolling flag stays set, waits 100 ms and then passes a
 * HeaderDragScrollTask to invokeNowOrLater, so each scroll step runs there and not on this thread.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class HeaderDragScrollThread extends Thread {
    final HeaderDragScrollListener listener;

    HeaderDragScrollThread(HeaderDragScrollListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    public void run() {
        while (listener.documentTable.headerDragScrolling) {
            ThreadUtilities.sleep(100);
            ThreadUtilities.invokeNowOrLater(new HeaderDragScrollTask(this));
        }
    }
}
