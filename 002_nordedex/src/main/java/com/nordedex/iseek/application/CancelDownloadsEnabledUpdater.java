/*
 * Keeps the cancel-downloads action's enabled flag in step with another action; any property
 * change event on the listened action triggers a copy of its current state.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

// Copies the enabled state of an action onto a StandardActions action whenever the action's properties change
class CancelDownloadsEnabledUpdater implements PropertyChangeListener {
    final Action action;
    final StandardActions actions;

    CancelDownloadsEnabledUpdater(StandardActions actions, Action action) {
        this.actions = actions;
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // The update is passed to ThreadUtilities.invokeNowOrLater instead of being run inline.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                // Reads the source's state when the runnable runs, ignoring the event's values, so
                // any property change resyncs to the latest flag.
                actions.cancelDownloadsAction.setEnabled(action.isEnabled());
            }
        });
    }
}
