/*
 * Deferred selection handler: clears the table's pendingSelectionChanged flag before calling
 * selectionChanged, so a later selection event can queue another run.
 */
package com.nordedex.iseek.doctable;

class SelectionChangedTask implements Runnable {
    final TableSelectionChangeListener listener;

    SelectionChangedTask(TableSelectionChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.documentTable.pendingSelectionChanged = false;
        listener.documentTable.selectionChanged();
    }
}
