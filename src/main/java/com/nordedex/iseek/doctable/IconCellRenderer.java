package com.nordedex.iseek.doctable;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Shows an icon in a cell of the document table: a plain {@link Icon}, or a document's type icon
 * ({@link DocumentIconEntry}) with the type's name as tool tip, dimmed while the document is greyed out.
 */
class IconCellRenderer extends DocumentRowRenderer {

    private final JLabel label = new JLabel();

    IconCellRenderer() {
        label.setHorizontalAlignment(SwingConstants.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Icon icon = null;
        String toolTip = null;
        boolean enabled = true;
        if (value instanceof DocumentIconEntry) {
            DocumentIconEntry entry = (DocumentIconEntry) value;
            icon = entry.getIcons() == null ? null : entry.getIcons().getIcon16();
            toolTip = entry.getHumanReadableName();
            enabled = entry.isNotCompleted();
        } else if (value instanceof Icon) {
            icon = (Icon) value;
        }
        label.setIcon(icon);
        label.setDisabledIcon(null);
        label.setEnabled(enabled);
        label.setToolTipText(toolTip);
        applyDefaultFormat(table, isSelected, hasFocus, label, row, table.getForeground());
        return label;
    }
}
