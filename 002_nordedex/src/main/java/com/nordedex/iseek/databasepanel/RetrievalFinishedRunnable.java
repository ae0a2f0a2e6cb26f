/*
 * After retrieval finishes, empties the panel's set of summaries being downloaded, hands that set
 * to the document table, and then updates the download and cancel controls.
 */
package com.nordedex.iseek.databasepanel;

class RetrievalFinishedRunnable implements Runnable {
    /**
     * Is true when assertions are disabled for DatabaseServicePanel, so the emptiness check below
     * runs only when assertions are enabled.
     */
    private static final boolean assertionsOff = !DatabaseServicePanel.class.desiredAssertionStatus();

    final boolean shouldSaveLocal;
    final DownloadFinishedCallback callback;

    RetrievalFinishedRunnable(DownloadFinishedCallback callback, boolean shouldSaveLocal) {
        this.callback = callback;
        this.shouldSaveLocal = shouldSaveLocal;
    }

    @Override
    public void run() {
        synchronized (callback.panel.downloadFullDocumentLock) {
            callback.panel.summariesBeingDownloaded.clear();
            if (!assertionsOff) {
                if (callback.panel.summariesBeingDownloaded.size() != 0) {
                    throw new AssertionError("Downloads not cleared yet!");
                }
            }
            callback.panel.documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(callback.panel.summariesBeingDownloaded);
        }

        // Runs outside the lock; the first argument is true only when the retrieval was not meant
        // to be saved locally.
        callback.panel.checkDownloadAndCancel(!shouldSaveLocal, false);
    }
}
