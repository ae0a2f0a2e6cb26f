package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.GridBagConstraints;

/**
 * Listens to the service of a basic search panel: when what can be searched changes, shows or hides the
 * "More Options" (advanced search) button and rebuilds the inputs for the extended search options.
 */
class BasicSearchFieldsListener extends DatabaseServiceListener {
    final BasicSearchPanel panel;
    final GridBagConstraints constraints;

    BasicSearchFieldsListener(BasicSearchPanel panel, GridBagConstraints constraints) {
        this.panel = panel;
        this.constraints = constraints;
    }

    @Override
    public void fieldsChanged() {
        // The changes below run on the Swing thread: at once when already on it, otherwise later.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                boolean advancedSearchable = panel.servicePanel.isAdvancedSearchable();
                // The button is only added or removed when searchability actually changes, so it
                // is never added twice or removed when absent.
                if (advancedSearchable != panel.advancedEnabled) {
                    panel.advancedEnabled = advancedSearchable;
                    if (advancedSearchable) {
                        // back in its place, before the close button when there is one
                        panel.add(panel.showAdvancedButton, constraints, panel.getComponentZOrder(panel.closeSearchButton));
                    } else {
                        panel.remove(panel.showAdvancedButton);
                    }
                    // Lays the row out again and repaints where the button was.
                    panel.revalidate();
                    panel.repaint();
                }
                // Rebuilt on every call, even when the button stays as it was.
                panel.queryInput.reloadExtendedOptions();
            }
        });
    }
}
