/*
 * Runs when one download's document list finishes: it removes that list from the panel's active
 * downloads and then shuts down the executor that served it.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.ExecutorService;

import org.virion.jam.util.SimpleListener;

class DownloadCompletionListener implements SimpleListener {
    final DatabaseServicePanel panel;
    final LiveMemoryDocumentList documentList;
    final ExecutorService executor;

    DownloadCompletionListener(DatabaseServicePanel panel, LiveMemoryDocumentList documentList, ExecutorService executor) {
        this.panel = panel;
        this.documentList = documentList;
        this.executor = executor;
    }

    @Override
    public void objectChanged() {
        synchronized (panel.downloadFullDocumentLock) {
            panel.currentDownloads.remove(documentList);

            // The size is read while the lock is still held, so it includes the removal just made;
            // cancel is disabled only once no download remains.
            if (panel.currentDownloads.size() == 0) {
                ThreadUtilities.invokeLater(new DisableCancelRunnable(this));
            }
        }

        // shutdown refuses new tasks but lets already queued ones finish.
        executor.shutdown();
    }
}
