/*
 * Reacts to changes reported by a database service and updates its panel. A field change that
 * drops advanced search support resets the search panel to basic. A browse-content change discards
 * the cached browse results and, if the browse view is showing, reloads it on the UI thread.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.SwingUtilities;

class DatabaseServiceChangeListener extends DatabaseServiceListener {
    final DatabaseServicePanel panel;
    final MainFrameHelperBase helper;
    final DatabaseService service;

    DatabaseServiceChangeListener(DatabaseServicePanel panel, MainFrameHelperBase mainFrameHelper, DatabaseService databaseService) {
        this.panel = panel;
        helper = mainFrameHelper;
        service = databaseService;
    }

    @Override
    public void fieldsChanged() {
        if (!panel.isAdvancedSearchable()) {
            //reset, because Advanced sarch is no long supported
            ThreadUtilities.invokeNowOrLater(new ResetBasicSearchRunnable(this));
        }
    }

    /**
     * The cache is cleared even when browse is not showing, so the next browse fetches fresh
     * results instead of reusing old ones.
     */
    public void browsableContentsChanged() {
        panel.latestBrowseResults = null;
        if (panel.isShowingBrowse) {
            panel.hasDisplayedDocuments = false;
            SwingUtilities.invokeLater(new RefreshBrowseRunnable(this));
        }
    }
}
