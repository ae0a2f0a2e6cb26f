/*
 * Serves as the delegate for a combo-box cell editor in the document table. setValue selects the
 * owning editor's converted value, then queues FocusComboAndShowPopupTask, and the edited value is
 * whatever item the combo has selected.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

class DocumentTableGeneiousComboCellEditorClosure extends DocumentTable.GeneiousDefaultCellEditor.Delegate {
    final DocumentTable table;
    final JComboBox comboBox;
    final DocumentTable.GeneiousComboCellEditor cellEditor;

    DocumentTableGeneiousComboCellEditorClosure(DocumentTable.GeneiousComboCellEditor cellEditor, DocumentTable table, JComboBox comboBox) {
        // Qualified superclass call that binds this inner Delegate to cellEditor as its enclosing
        // instance.
        cellEditor.super();
        this.cellEditor = cellEditor;
        this.table = table;
        this.comboBox = comboBox;
    }

    @Override
    public void setValue(Object value) {
        this.comboBox.setSelectedItem(cellEditor.getEditorValue(value));
        Utils.invokeLater(new FocusComboAndShowPopupTask(this));
    }

    @Override
    public Object getCellEditorValue() {
        return this.comboBox.getSelectedItem();
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        // 506 is MouseEvent.MOUSE_DRAGGED
        if(anEvent instanceof MouseEvent) {
            // A drag does not select the cell; every other event, mouse or not, does.
            return ((MouseEvent)anEvent).getID() != 506;
        } else {
            return true;
        }
    }

    @Override
    public boolean stopCellEditing() {
        if(this.comboBox.isEditable()) {
            // On an editable combo, actionPerformed stores the typed editor text as the selected
            // item before editing stops, so getCellEditorValue returns the typed text.
            this.comboBox.actionPerformed(new ActionEvent(this.table, 0, ""));
        }

        return super.stopCellEditing();
    }
}
