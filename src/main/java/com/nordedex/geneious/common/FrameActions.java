package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * What the main window does for the rest of the program: select a service, search it, report the selection. The
 * main window gives its implementation to {@link FrameCallbacks}.
 */
public abstract class FrameActions {

    /**
     * Selects the service in the main window and, off the event dispatch thread, waits until its panel shows.
     */
    protected abstract void selectServiceAndWait(String serviceId);

    /**
     * Rebuilds the columns of the document table showing, e.g. after document fields were added.
     */
    protected abstract void refreshDocumentColumns();

    /**
     * Selects the database service and runs a basic search of it.
     */
    protected abstract void runBasicSearch(String serviceId, String query);

    /**
     * @return the documents selected in the main window's document table
     */
    protected abstract AnnotatedPluginDocument[] getSelectedDocuments();
}
