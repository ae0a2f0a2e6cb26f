package com.nordedex.iseek.doctable;

class DocumentCountUpdater implements Runnable {
    final DocumentTablePanelClosure3 listener;

    DocumentCountUpdater(DocumentTablePanelClosure3 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.panel.documentCountChanged();
    }
}
