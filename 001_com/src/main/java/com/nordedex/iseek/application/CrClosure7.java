package com.nordedex.iseek.application;

import com.nordedex.core.services.ManagedService;
import com.nordedex.core.tasks.BackgroundTask;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class CrClosure7 extends BackgroundTask {
    final ManagedService managedService;
    final ServiceTreeNode serviceTreeNode;

    CrClosure7(ServiceTreeNode serviceTreeNode, String name, String description, BackgroundTask.Kind type, ManagedService managedService) {
        super(name, description, type);
        this.serviceTreeNode = serviceTreeNode;
        this.managedService = managedService;
    }

    // Disables the service, stores its disabled state and then updates the UI on the event thread.
    protected BackgroundTask.Result execute() {
        managedService.disable();
        ManagedService.EnabledStates.setEnabled(managedService.getUniqueId(), false);
        ThreadUtilities.invokeNowOrLater(new CrClosure8(this));
        return completed;
    }
}
