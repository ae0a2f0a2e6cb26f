package com.nordedex.iseek.standard.agents;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Shows whether an agent is enabled as a check box, in the colours of its row in the agents table.
 */
class AgentBooleanRenderer implements TableCellRenderer {

    private final JCheckBox checkBox = new JCheckBox();

    AgentBooleanRenderer() {
        checkBox.setOpaque(true);
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        checkBox.setVerticalAlignment(SwingConstants.TOP);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        checkBox.setSelected(Boolean.TRUE.equals(value));
        if (isSelected) {
            checkBox.setBackground(table.getSelectionBackground());
            checkBox.setForeground(table.getSelectionForeground());
        } else {
            checkBox.setBackground(row % 2 == 0 ? AgentTableCellRenderer.firstRowBackground : AgentTableCellRenderer.alternateRowBackground);
            checkBox.setForeground(table.getForeground());
        }
        return checkBox;
    }
}
