/*
 * Cancels any cell edit in the delete task's table; DeleteDocumentsTask runs it before deleting.
 */
package com.nordedex.iseek.doctable;

class EditingCanceledRunnable implements Runnable {
    final DeleteDocumentsTask task;

    EditingCanceledRunnable(DeleteDocumentsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.table.editingCanceled(null);
    }
}
