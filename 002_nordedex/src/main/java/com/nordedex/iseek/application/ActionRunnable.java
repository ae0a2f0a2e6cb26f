/*
 * Wraps one action and its host frame so that the action is added through
 * host.menuHelper.addActionInternal only when run executes.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

class ActionRunnable implements Runnable {
    final ISeekFrame host;
    final GeneiousAction action;

    ActionRunnable(ISeekFrame host, GeneiousAction action) {
        this.host = host;
        this.action = action;
    }

    @Override
    public void run() {
        host.menuHelper.addActionInternal(action, true, true, null);
    }
}
