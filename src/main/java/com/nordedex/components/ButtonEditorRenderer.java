package com.nordedex.components;

import com.nordedex.geneious.publicapi.laf.UI;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.EventObject;

/**
 * Shows table cells whose values are buttons as those buttons, and lets them be clicked: editing such a cell puts
 * the button itself in the table, and clicking it runs its action and ends the edit.
 */
public class ButtonEditorRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {

    private final ActionListener stopEditing = e -> SwingUtilities.invokeLater(this::fireEditingStopped);
    private AbstractButton editedButton;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return prepare(table, value, isSelected, row);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        Component component = prepare(table, value, isSelected, row);
        if (value instanceof AbstractButton) {
            editedButton = (AbstractButton) value;
            if (!Arrays.asList(editedButton.getActionListeners()).contains(stopEditing)) {
                editedButton.addActionListener(stopEditing);
            }
        }
        return component;
    }

    /**
     * The button, with the background of its row; a cell without a button shows as an empty cell.
     */
    private static Component prepare(JTable table, Object value, boolean isSelected, int row) {
        Component component = value instanceof Component ? (Component) value
                : table.getDefaultRenderer(Object.class).getTableCellRendererComponent(table, null, isSelected, false, row, 0);
        component.setBackground(isSelected ? table.getSelectionBackground() : UI.General.getRowBackgroundColor(row));
        return component;
    }

    @Override
    public Object getCellEditorValue() {
        return editedButton;
    }

    /**
     * @return true for mouse clicks (the click goes on to the button) and other events that start editing
     */
    @Override
    public boolean isCellEditable(EventObject event) {
        return !(event instanceof MouseEvent) || SwingUtilities.isLeftMouseButton((MouseEvent) event);
    }
}
