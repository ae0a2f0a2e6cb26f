/*
 * Tells the listener's panel that its document count changed; ViewedDocumentsChangedListener
 * schedules this runnable.
 */
package com.nordedex.iseek.doctable;

class DocumentCountUpdater implements Runnable {
    final ViewedDocumentsChangedListener listener;

    DocumentCountUpdater(ViewedDocumentsChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.panel.documentCountChanged();
    }
}
