/*
 * Acts as the editing delegate for a date cell of DocumentTable. Setting a value opens a modal
 * date chooser and stores the pick in the owning editor's newDate. It then queues a call that
 * stops editing, so the table reads that date back through getCellEditorValue.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.DateChooser;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.Utils;

import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;

class DocumentTableDateCellEditorClosure extends DocumentTable.DateCellEditor.Delegate {
    final DocumentTable table;
    final DocumentTable.DateCellEditor cellEditor;

    DocumentTableDateCellEditorClosure(DocumentTable.DateCellEditor cellEditor, DocumentTable table) {
        // Delegate is an inner class of the editor, so this instance must be bound to the given
        // editor before the fields are set.
        cellEditor.super();
        this.cellEditor = cellEditor;
        this.table = table;
    }

    @Override
    public void setValue(Object value) {
        DateChooser dateChooser = new DateChooser(GuiUtilities.getMainFrame(), "Select Date", true);
        if(value == null) {
            // A null cell value means there is no date to preselect, so the chooser opens without
            // one.
            cellEditor.newDate = dateChooser.select();
        } else {
            cellEditor.newDate = dateChooser.select((Date)value);
        }

        dateChooser.dispose();
        // Editing is stopped through a queued task rather than inline; the table then fetches
        // newDate through getCellEditorValue.
        Utils.invokeLater(new Runnable() {
            @Override
            public void run() {
                table.editingStopped(null);
            }
        });
    }

    @Override
    public Object getCellEditorValue() {
        return cellEditor.newDate;
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        // 506 is MouseEvent.MOUSE_DRAGGED
        if(anEvent instanceof MouseEvent) {
            // A drag does not move the selection; every other event, mouse or not, does.
            return ((MouseEvent)anEvent).getID() != 506;
        } else {
            return true;
        }
    }
}
