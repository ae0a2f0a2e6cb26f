package com.nordedex.iseek.databasepanel;

import java.awt.Rectangle;

class ScrollToTopRunnable implements Runnable {
    final DatabaseServicePanelClosure22 callback;

    ScrollToTopRunnable(DatabaseServicePanelClosure22 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.panel.scrollRectToVisible(new Rectangle(0, 0));
    }
}
