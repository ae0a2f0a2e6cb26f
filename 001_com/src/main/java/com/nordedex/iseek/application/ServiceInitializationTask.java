/*
 * Runs a service's initialization as a background task, then passes a status refresh to a thread
 * helper instead of calling it directly.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.tasks.BackgroundTask;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class ServiceInitializationTask extends BackgroundTask {
    final GeneiousServiceNode managedService;
    final ServiceTreeNode serviceTreeNode;

    ServiceInitializationTask(ServiceTreeNode serviceTreeNode, String name, String description, BackgroundTask.Kind type, GeneiousServiceNode managedService) {
        super(name, description, type);
        this.serviceTreeNode = serviceTreeNode;
        this.managedService = managedService;
    }

    // Initializes the service and then updates its status in the UI on the event thread.
    protected BackgroundTask.Result execute() {
        managedService.initialize();
        // The refresh is queued only after initialize() returns, so it reflects the initialized
        // state.
        ThreadUtilities.invokeNowOrLater(managedService::refreshStatus);
        // Returned whenever initialize() returns normally; an exception from initialize()
        // propagates instead.
        return COMPLETED;
    }
}
