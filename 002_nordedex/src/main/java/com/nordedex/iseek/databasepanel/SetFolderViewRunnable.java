/*
 * Gives the folder-view document fetched by FolderViewLoaderThread to the panel's document table;
 * the loader queues it through ThreadUtilities.invokeNowOrLater instead of setting it directly.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

class SetFolderViewRunnable implements Runnable {
    final AnnotatedPluginDocument document;

    final FolderViewLoaderThread loader;
    SetFolderViewRunnable(FolderViewLoaderThread loader, AnnotatedPluginDocument document) {
        this.loader = loader;
        this.document = document;
    }

    @Override
    public void run() {
        loader.panel.documentTablePanel.setFolderViewDocument(document);
    }
}
