/*
 * Watches mouse drags and starts a background scroll thread when the pointer leaves the table's
 * visible area. The table's headerDragScrolling flag links the two: a new thread starts only while
 * the flag is false.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class HeaderDragScrollListener extends MouseMotionAdapter {
    final DocumentTable documentTable;

    HeaderDragScrollListener(DocumentTable documentTable) {
        this.documentTable = documentTable;
    }

    public void mouseDragged(MouseEvent e) {
        // A fixed y of 5 means only the horizontal position is tested; back inside, clearing the
        // flag ends the thread's loop.
        if (documentTable.getVisibleRect().contains(e.getX(), 5)) {
            documentTable.headerDragScrolling = false;
            return;
        }
        if (!documentTable.headerDragScrolling) {
            documentTable.headerDragScrolling = true;
            new HeaderDragScrollThread(this, "Respond to document table mouse drag").start();
        }
    }
}
