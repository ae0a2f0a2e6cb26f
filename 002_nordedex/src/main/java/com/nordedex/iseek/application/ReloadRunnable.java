/*
 * When run, reloads the service node carried by a ReloadTask through GeneiousServiceNode.Loader,
 * using that task's session.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.GeneiousServiceNode;

/**
 * Reload service worker
 */
class ReloadRunnable implements Runnable {

    private final ReloadTask task;

    ReloadRunnable(ReloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        GeneiousServiceNode.Loader.reload(task.session, task.service);
    }

}
