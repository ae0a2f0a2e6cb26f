/*
 * Serves as the delegate for a text-field cell editor in the document table. setValue puts the
 * owning editor's converted value into the field and queues FocusAndSelectEditorTextTask with this
 * delegate. getCellEditorValue returns the field's raw text. isTheNameColumn is held on the
 * delegate.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.Utils;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

class DocumentTableGeneiousTextCellEditorClosure extends DocumentTable.GeneiousDefaultCellEditor.Delegate {
    final DocumentTable table;
    final JTextField textField;
    final boolean isTheNameColumn;
    final DocumentTable.GeneiousTextCellEditor cellEditor;

    DocumentTableGeneiousTextCellEditorClosure(final DocumentTable.GeneiousTextCellEditor cellEditor,
                           final DocumentTable documentTable,
                           final JTextField textField,
                           final boolean isTheNameColumn) {

        // Qualified superclass call that binds this inner Delegate to cellEditor as its enclosing
        // instance.
        cellEditor.super();
        this.cellEditor = cellEditor;
        this.table = documentTable;
        this.textField = textField;
        this.isTheNameColumn = isTheNameColumn;
    }

    @Override
    public void setValue(final Object value) {
        // The cast needs getEditorValue to return a String or null; any other type throws
        // ClassCastException.
        this.textField.setText((String)cellEditor.getEditorValue(value));
        FocusAndSelectEditorTextTask runnable = new FocusAndSelectEditorTextTask(this);
        Logs.fine("setVal cell editor");
        Utils.invokeLater(runnable);
    }

    @Override
    public Object getCellEditorValue() {
        return this.textField.getText();
    }
}
