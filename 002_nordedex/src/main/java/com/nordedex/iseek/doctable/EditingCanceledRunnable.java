package com.nordedex.iseek.doctable;

class EditingCanceledRunnable implements Runnable {
    final DocumentTableClosure52 task;

    EditingCanceledRunnable(DocumentTableClosure52 task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.table.editingCanceled(null);
    }
}
