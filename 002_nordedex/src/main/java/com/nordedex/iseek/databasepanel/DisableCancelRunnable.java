/*
 * Disables the panel's cancel-download action; it is queued once the last tracked download has
 * finished.
 */
package com.nordedex.iseek.databasepanel;

class DisableCancelRunnable implements Runnable {
    final DownloadCompletionListener listener;

    DisableCancelRunnable(DownloadCompletionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.panel.cancelDownloadAction.setEnabled(false);
    }
}
