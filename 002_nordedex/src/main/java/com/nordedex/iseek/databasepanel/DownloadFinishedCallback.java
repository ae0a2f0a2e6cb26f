/*
 * Receives the model's retrieval-finished notice and passes it, with its save-local flag, to
 * RetrievalFinishedRunnable through ThreadUtilities.invokeNowOrLater, where the panel's download
 * state is cleared.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class DownloadFinishedCallback extends DatabaseServiceModel.RetrievalCallback {
    final DatabaseServicePanel panel;

    DownloadFinishedCallback(DatabaseServicePanel databaseServicePanel) {
        this.panel = databaseServicePanel;
    }

    @Override
    public void onRetrievalFinished(final boolean shouldSaveLocal) {
        ThreadUtilities.invokeNowOrLater(new RetrievalFinishedRunnable(this, shouldSaveLocal));
    }
}
