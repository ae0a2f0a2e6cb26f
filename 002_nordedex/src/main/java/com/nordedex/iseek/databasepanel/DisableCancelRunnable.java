package com.nordedex.iseek.databasepanel;

class DisableCancelRunnable implements Runnable {
    final DatabaseServicePanelClosure13 listener;

    DisableCancelRunnable(DatabaseServicePanelClosure13 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.panel.cancelDownloadAction.setEnabled(false);
    }
}
