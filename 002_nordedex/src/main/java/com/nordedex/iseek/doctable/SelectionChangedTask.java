package com.nordedex.iseek.doctable;

class SelectionChangedTask implements Runnable {
    final DocumentTableClosure48 listener;

    SelectionChangedTask(DocumentTableClosure48 listener) {
        this.listener = listener;
    }

    public void run() {
        listener.documentTable.pendingSelectionChanged = false;
        listener.documentTable.selectionChanged();
    }
}
