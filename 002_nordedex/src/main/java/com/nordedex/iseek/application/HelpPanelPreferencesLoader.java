/*
 * Loads the help panel's preferences when the frame opens, then removes itself from the frame.
 * Later open events therefore do nothing.
 */
package com.nordedex.iseek.application;

import com.nordedex.utilities.Utils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class HelpPanelPreferencesLoader
        extends WindowAdapter {
    final ISeekFrame frame;

    HelpPanelPreferencesLoader(ISeekFrame iSeekFrame) {
        this.frame = iSeekFrame;
    }

    @Override
    public void windowOpened(WindowEvent windowEvent) {
        this.frame.helpPanel.loadPreferences();
        // The removal is queued rather than done here, so it happens after this event's handling
        // returns.
        final WindowAdapter adapter = this;
        // only needed for the first opening of the window
        Utils.invokeLater(new Runnable() {
            @Override
            public void run() {
                frame.removeWindowListener(adapter);
            }
        });
    }
}
