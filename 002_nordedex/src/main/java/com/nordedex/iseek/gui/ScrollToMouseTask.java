/*
 * Scrolls the tree toward the current mouse position while a drag is held near or past its edge,
 * and is run repeatedly by DragScrollThread. The mouse point is converted into tree coordinates
 * and compared with the visible rectangle to decide how far to scroll.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

class ScrollToMouseTask implements Runnable {
    final DragScrollThread thread;

    ScrollToMouseTask(DragScrollThread thread) {
        this.thread = thread;
    }

    public void run() {
        Point pt = GuiUtilities.getAbsoluteMouseLocation();
        if (pt == null) { // mouse location not available
            return;
        }
        SwingUtilities.convertPointFromScreen(pt, thread.tree);
        Rectangle visRect = thread.tree.getVisibleRect();

        // scroll twice as far when the mouse is below the visible area
        int hMove;
        if (pt.getY() > visRect.getY() + visRect.getHeight()) {
            hMove = (int)(pt.getY() - (visRect.getY() + visRect.getHeight())) * 2;
        } else {
            hMove = (int)(visRect.getY() - pt.getY());  // visrect(0), pointy(-10) -> 10
        }
        // The target rectangle starts at the mouse y. For example, with the visible bottom at 200
        // and the mouse at 230, hMove is 60, so rows 230 to 290 are brought into view.
        Rectangle newRect = new Rectangle((int)visRect.getX(), (int)pt.getY(), (int)visRect.getWidth(), hMove);
        thread.tree.scrollRectToVisible(newRect);
    }
}
