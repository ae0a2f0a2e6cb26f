/*
 * Switches the panel's search panel to the "basic" state after the service stops supporting
 * advanced search.
 */
package com.nordedex.iseek.databasepanel;

class ResetBasicSearchRunnable implements Runnable {
    final DatabaseServiceChangeListener listener;

    ResetBasicSearchRunnable(DatabaseServiceChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.panel.searchPanel.setState("basic", false);
    }
}
