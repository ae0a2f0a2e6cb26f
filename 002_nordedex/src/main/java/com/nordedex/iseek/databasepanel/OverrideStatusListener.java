/*
 * Watches an override status provider and, once its status is no longer 1, removes that override
 * from the panel's status provider and fires the panel's status again so the display refreshes.
 */
package com.nordedex.iseek.databasepanel;

import org.virion.jam.panels.StatusListener;

class OverrideStatusListener implements StatusListener {
    final StatusOverrideThread thread;

    OverrideStatusListener(StatusOverrideThread thread) {
        this.thread = thread;
    }

    public void statusChanged(int status, String message) {
        if(status != 1) {
            //remove our override
            thread.panel.getStatusProvider().removeOverrideProvider(thread.statusProvider);

            //refresh the panel's own status
            thread.panel.getStatusProvider().fireStatusChanged(thread.panel.getStatusProvider().getStatus(), thread.statusProvider.getStatusText());
        }
    }
}
