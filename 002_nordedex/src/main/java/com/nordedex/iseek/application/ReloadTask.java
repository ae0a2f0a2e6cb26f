/*
 * Background task that clears a service node, marks it unloaded, then hands ReloadRunnable to
 * ThreadUtilities.invokeNowOrLater to reload it with the same session.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.tasks.BackgroundTask;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

/**
 *
 * Refresh or reload task
 */
class ReloadTask extends BackgroundTask {

    final IseekSession session;
    final GeneiousServiceNode service;

    ReloadTask(IseekSession session, String title, String key, RegistrationListener listener, GeneiousServiceNode service) {
        super(title, key, listener);
        this.session = session;
        this.service = service;
    }

    @Override
    protected BackgroundTask.Result execute() {

        service.clear();
        GeneiousServiceNode.Loader.setLoaded(service.getNode(), false);
        // the reload itself runs on the UI thread
        ThreadUtilities.invokeNowOrLater(new ReloadRunnable(this));
        // COMPLETED is returned right after the reload is handed off, so completion may be
        // reported before the reload has run.
        return COMPLETED;
    }

}
