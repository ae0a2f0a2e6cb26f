package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import org.virion.jam.panels.StatusProvider;

/**
 * Installs a status provider as an override on the panel, first waiting for any current override
 * to end. It removes the override once its status is no longer 1.
 */
class StatusOverrideThread extends Thread {
    final DatabaseServicePanel panel;
    final StatusProvider statusProvider;

    StatusOverrideThread(DatabaseServicePanel panel, String name, StatusProvider statusProvider) {
        super(name);
        this.panel = panel;
        this.statusProvider = statusProvider;
    }

    @Override
    public void run() {
        //wait until any existing status override is finished
        while(panel.getStatusProvider().getStatus() == 1) {
            ThreadUtilities.sleep(200L);
        }

        // The listener is added after the override and before the status check, so a finish in
        // between is seen by the check.
        panel.getStatusProvider().addOverrideProvider(statusProvider);

        //listen for it to finish
        statusProvider.addStatusListener(new OverrideStatusListener(this));

        //it might already be over, in which case we better remove our override right away
        if(statusProvider.getStatus() != 1) {
            panel.getStatusProvider().removeOverrideProvider(statusProvider);
        }
    }
}
