/*
 * Watches a live document list and submits a DownloadFullDocumentTask to the given executor for
 * each document added to it; changes and removals are ignored. Each task is given this listener,
 * so it can reach the panel, summaries, service, list and executor stored here.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.DocumentChangeListener;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;
import java.util.concurrent.ExecutorService;

class DownloadedDocumentListener implements DocumentChangeListener {
    final DatabaseServicePanel panel;
    final List summaries;
    final DatabaseService databaseService;
    final LiveMemoryDocumentList documentList;
    final ExecutorService executor;

    DownloadedDocumentListener(DatabaseServicePanel panel, List summaries, DatabaseService databaseService,
                             LiveMemoryDocumentList documentList, ExecutorService executor) {
        this.panel = panel;
        this.summaries = summaries;
        this.databaseService = databaseService;
        this.documentList = documentList;
        this.executor = executor;
    }

    public void documentChanged(AnnotatedPluginDocument doc, boolean b) {
        // Do nothing
    }

    public void documentRemoved(AnnotatedPluginDocument doc) {
        // Do nothing
    }

    /**
     * Each added document gets its own task, so downloads run in parallel only as far as the
     * executor allows.
     */
    public void documentAdded(AnnotatedPluginDocument doc) {
        Runnable downloadTask = new DownloadFullDocumentTask(this, doc);
        executor.execute(downloadTask);
    }
}
