package com.nordedex.iseek.application;

import com.nordedex.core.services.GeneiousServiceNode;

/**
 * Takes the actions of a service that was just removed out of the main menus; run on the event thread.
 */
class ServiceRemoveRunnable implements Runnable {
    final ServiceChangeListener listener;
    final GeneiousServiceNode service;

    ServiceRemoveRunnable(ServiceChangeListener listener, GeneiousServiceNode service) {
        this.listener = listener;
        this.service = service;
    }

    @Override
    public void run() {
        listener.menuHelper.unregisterServiceActions(service);
    }
}
