/*
 * Runs a manual check for installer updates when the action fires, on a new thread so the firing
 * thread, normally the Swing event thread, is not held. A dialog is shown here only when no update
 * is found, placed over the preference pane's options panel.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.versioncheck.InstallerUpdateCheck;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CheckForUpdatesAction extends AbstractAction{
	final GeneralPreferencePane pane;
	
    CheckForUpdatesAction(GeneralPreferencePane pane, final String s) {
    	super(s);
        this.pane = pane;
    }

    public void actionPerformed(final ActionEvent e) {
        new Thread("Do upgrade check now") {
            public void run() {
                boolean upgrade = new InstallerUpdateCheck(false).checkForUpdates();
                if (!upgrade) {

                    Dialogs.showMessageDialog("No updates are currently available", Geneious.getName() + " is Up To Date",
                                              pane.optionsPanel, Dialogs.DialogIcon.INFORMATION);
                }

            }
        }.start();
    }
}
