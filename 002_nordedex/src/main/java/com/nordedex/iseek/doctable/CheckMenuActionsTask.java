package com.nordedex.iseek.doctable;

class CheckMenuActionsTask implements Runnable {
    final DocumentTableClosure46 listener;

    CheckMenuActionsTask(DocumentTableClosure46 listener) {
        this.listener = listener;
    }

    public void run() {
        listener.documentTable.checkMenuActions();
    }
}
