package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Told about changes to a {@link DatabaseService}. Override the methods for the changes of interest: each method
 * here does nothing, because a listener ignores the changes it doesn't override.
 */
public abstract class DatabaseServiceListener {

    /**
     * The service became searchable or stopped being searchable.
     *
     * @param isSearchable true if the service can now be searched
     * @param message      why the service can't be searched, or null
     */
    public void searchableStatusChanged(boolean isSearchable, String message) {
        // ignored unless overridden
    }

    /**
     * The fields the service can be searched on ({@link DatabaseService#getSearchFields()}) changed.
     */
    public void fieldsChanged() {
        // ignored unless overridden
    }

    /**
     * The documents shown when browsing the service changed.
     */
    public void browsableContentsChanged() {
        // ignored unless overridden
    }

    /**
     * A copy of document is about to be added to the service.
     */
    public void documentCopyAboutToBeAdded(AnnotatedPluginDocument document) {
        // ignored unless overridden
    }
}
