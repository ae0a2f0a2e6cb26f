/*
 * Passes service registry add and remove events to ThreadUtilities.invokeNowOrLater, wrapping this
 * listener and the new service node in ServiceAddRunnable or ServiceRemoveRunnable; the old
 * service node is ignored in both cases.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class ServiceChangeListener extends ServiceRegistry.ServiceListenerAdapter {
    final MainMenuManager menuHelper;

    ServiceChangeListener(MainMenuManager menuHelper) {
        this.menuHelper = menuHelper;
    }

    @Override
    public void serviceAdded(GeneiousServiceNode oldService, GeneiousServiceNode newService) {
        ThreadUtilities.invokeNowOrLater(new ServiceAddRunnable(this, newService));
    }

    @Override
    public void serviceRemoved(GeneiousServiceNode oldService, GeneiousServiceNode newService) {
        ThreadUtilities.invokeNowOrLater(new ServiceRemoveRunnable(this, newService));
    }
}
