/*
 * When run, makes the saved document the only selected document in the document table that is
 * reached through the task.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Collections;

class SelectSavedDocumentRunnable implements Runnable {
    final DownloadFullDocumentTask task;
    final AnnotatedPluginDocument savedDocument;

    SelectSavedDocumentRunnable(DownloadFullDocumentTask task, AnnotatedPluginDocument savedDocument) {
        this.task = task;
        this.savedDocument = savedDocument;
    }

    @Override
    public void run() {
        // Reaches the table through the task's listener and its panel, so those references must be
        // set before this runs.
        task.listener.panel.documentTablePanel.getDocumentTable().setSelectedDocuments(Collections.singletonList(savedDocument), true, false, false);
    }
}
