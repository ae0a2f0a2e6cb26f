package com.nordedex.iseek.databasepanel;

class ResetBasicSearchRunnable implements Runnable {
    final DatabaseServicePanelClosure27 listener;

    ResetBasicSearchRunnable(DatabaseServicePanelClosure27 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.panel.searchPanel.setState("basic", false);
    }
}
