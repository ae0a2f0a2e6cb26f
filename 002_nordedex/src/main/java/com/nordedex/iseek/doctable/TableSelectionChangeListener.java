/*
 * Collapses bursts of selection events into one run of the table's selection logic. Adjusting
 * events are ignored; the first settled event sets pendingSelectionChanged and queues one
 * SelectionChangedTask. Events arriving while the flag is set are dropped until that task clears
 * it.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.utilities.Utils;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableSelectionChangeListener implements ListSelectionListener {
    final DocumentTable documentTable;

    TableSelectionChangeListener(DocumentTable documentTable) {
        this.documentTable = documentTable;
    }

    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting())
            return;
        if (documentTable.pendingSelectionChanged) {
            return;
        }
        documentTable.pendingSelectionChanged = true;

        //we will run the logic only once, but pass on the event to other listeners
        Utils.invokeLater(new SelectionChangedTask(this));
        // Only the event that queued the task is forwarded, so the extra listeners also see one
        // event per queued run.
        for (ListSelectionListener selectionListener : documentTable.listSelectionListeners) {
            selectionListener.valueChanged(e);
        }
    }
}
