package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

class ActionRunnable implements Runnable {
    final ActionHost host;
    final GeneiousAction action;

    ActionRunnable(ActionHost host, GeneiousAction action) {
        this.host = host;
        this.action = action;
    }

    @Override
    public void run() {
        host.menuHelper.installAction(action, true, true, null);
    }
}
