/*
 * Scrolls the document table sideways toward the mouse pointer: each run reads the pointer's
 * screen position, converts it into table coordinates and asks the table to bring a rectangle
 * starting at the pointer into view.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

class HeaderDragScrollTask implements Runnable {
    final HeaderDragScrollThread thread;

    HeaderDragScrollTask(HeaderDragScrollThread thread) {
        this.thread = thread;
    }

    public void run() {
        Point absoluteMouseLocation = GuiUtilities.getAbsoluteMouseLocation();
        // With no pointer position available the run does nothing.
        if (absoluteMouseLocation == null)
            return;
        SwingUtilities.convertPointFromScreen(absoluteMouseLocation, thread.listener.documentTable);

        Rectangle viewRect = thread.listener.documentTable.getVisibleRect();
        int offsetRight;
        // Past the right edge the width is twice the overshoot (view 0..500, pointer 520 gives
        // 520..560), so scrolling runs ahead of the pointer; left of the view (view from 100,
        // pointer 60) it spans 60..100.
        if (absoluteMouseLocation.getX() > viewRect.getX() + viewRect.getWidth())
            offsetRight = (int) (absoluteMouseLocation.getX() - (viewRect.getX() + viewRect.getWidth())) * 2;
        else
            offsetRight = (int) (viewRect.getX() - absoluteMouseLocation.getX());
        // Keeping the view's y and height limits scrolling to horizontal.
        thread.listener.documentTable.scrollRectToVisible(
                new Rectangle((int) absoluteMouseLocation.getX(), (int) viewRect.getY(),
                        offsetRight, (int) viewRect.getHeight()));
    }
}
