/*
 * Handles one removed document: clears the viewers panel only if it is showing that document, then
 * schedules the table's copy, filter and sort pass and a document frame registry refresh.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.iseek.application.DocumentFrameRegistry;

class DocumentRemovedTask implements Runnable {
    final DocumentListChangeListener handler;
    final AnnotatedPluginDocument document;

    DocumentRemovedTask(DocumentListChangeListener handler, AnnotatedPluginDocument document) {
        this.handler = handler;
        this.document = document;
    }

    public void run() {
        // The check leaves the panel alone when a different document is on display.
        if (handler.documentTable.viewersPanel.isViewingDocument(document))
            handler.documentTable.viewersPanel.clear();
        handler.documentTable.startCopyFilterAndSortSoon();

        DocumentFrameRegistry.scheduleRefresh();
    }
}
