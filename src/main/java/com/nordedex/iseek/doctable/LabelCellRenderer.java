package com.nordedex.iseek.doctable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Shows a cell of the document table as text, in the look of its document's row (bold when unread, in the
 * document's colour). Subclasses choose the text for their kind of value by overriding {@link #setValue(Object)}.
 */
class LabelCellRenderer extends DocumentRowRenderer {

    final JLabel label = new JLabel();

    LabelCellRenderer() {
        label.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
    }

    /**
     * Puts the text for the value on the label; a dash for no value.
     */
    void setValue(Object value) {
        label.setText(value == null ? "-" : value.toString());
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setValue(value);
        Color foreground = table.getForeground();
        applyDefaultFormat(table, isSelected, hasFocus, label, row, foreground);
        formatCell(table, isSelected, isSelected, label, row, foreground);
        return label;
    }
}
