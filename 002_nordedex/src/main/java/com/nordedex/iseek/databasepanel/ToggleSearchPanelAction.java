/*
 * Toggles the search panel. For a browsable service, hiding the panel runs a browse query and
 * showing it puts the latest search results back in the table.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.SearchQuery;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleSearchPanelAction extends AbstractAction {
    final DatabaseServicePanel panel;

    ToggleSearchPanelAction(DatabaseServicePanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final boolean show = !panel.searchPanel.isVisible();

        if ((panel.databaseService.isBrowsable())) {
            if (!show) {
                panel.searchDatabase(((SearchQuery.Factory) null).createBrowseQuery());
            } else {
                panel.documentTablePanel.setDocumentList(panel.latestSearchResults, false);
            }
        }

        // Opening clears searchWasVisible, fires the static opening listeners and defers the
        // visibility change to a later event; closing hides the panel immediately.
        if (show) {
            panel.searchWasVisible = false;
            DatabaseServicePanel.staticSearchOpeningListeners.fire();
            Utils.invokeLater(new SearchVisibilityRunnable(this, show));
        } else {
            panel.searchPanel.setVisible(show);
        }
    }
}
