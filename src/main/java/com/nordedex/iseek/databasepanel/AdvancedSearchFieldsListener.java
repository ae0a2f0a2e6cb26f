package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;

/**
 * Listens to the service of an advanced search panel: when what can be searched changes, rebuilds the inputs for the
 * extended search options (the search terms panel follows the fields by itself).
 */
class AdvancedSearchFieldsListener extends DatabaseServiceListener {
    final AdvancedSearchPanel panel;

    AdvancedSearchFieldsListener(AdvancedSearchPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fieldsChanged() {
        // When the panel has no query input yet, there are no extended option inputs to rebuild.
        if (panel.queryInput != null) {
            panel.queryInput.reloadExtendedOptions();
        }
    }
}
