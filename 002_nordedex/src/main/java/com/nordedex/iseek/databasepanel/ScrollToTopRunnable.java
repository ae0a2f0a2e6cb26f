/*
 * Scrolls the panel back to its origin, which brings the top rows into view after a similarity
 * sort succeeds.
 */
package com.nordedex.iseek.databasepanel;

import java.awt.Rectangle;

class ScrollToTopRunnable implements Runnable {
    final SimilaritySortStatus callback;

    ScrollToTopRunnable(SimilaritySortStatus callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.panel.scrollRectToVisible(new Rectangle(0, 0));
    }
}
