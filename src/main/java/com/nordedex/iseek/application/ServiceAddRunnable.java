package com.nordedex.iseek.application;

import com.nordedex.core.services.GeneiousServiceNode;

/**
 * Puts the actions of a service that was just added into the main menus; run on the event thread.
 */
class ServiceAddRunnable implements Runnable {
    final ServiceChangeListener listener;
    final GeneiousServiceNode service;

    ServiceAddRunnable(ServiceChangeListener listener, GeneiousServiceNode service) {
        this.listener = listener;
        this.service = service;
    }

    @Override
    public void run() {
        listener.menuHelper.registerServiceActions(service);
    }
}
