/*
 * Turns document list events into document table work. Changes and additions schedule a copy,
 * filter and sort pass directly. Removals are wrapped in a DocumentRemovedTask and passed to
 * invokeNowOrLater, which also clears the viewers panel if needed and refreshes the frame
 * registry.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.DocumentChangeListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class DocumentListChangeListener implements DocumentChangeListener {
    final DocumentTable documentTable;

    DocumentListChangeListener(DocumentTable documentTable) {
        this.documentTable = documentTable;
    }

    public void documentChanged(AnnotatedPluginDocument doc, boolean repopulateDocumentViewers) {
        documentTable.startCopyFilterAndSortSoon();
    }

    public void documentRemoved(AnnotatedPluginDocument doc) {
        ThreadUtilities.invokeNowOrLater(new DocumentRemovedTask(this, doc));
    }

    public void documentAdded(AnnotatedPluginDocument doc) {
        documentTable.startCopyFilterAndSortSoon();
    }
}
