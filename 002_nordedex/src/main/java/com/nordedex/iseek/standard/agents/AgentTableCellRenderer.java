/*
 * Renders each cell of the agent table with one reused opaque, padded label. A selected cell takes
 * the table's selection colours. Other cells alternate two stripe backgrounds by row parity, and
 * their text is greyed when the row's agent is stopped or not searchable. The agent is fetched by
 * row index from AgentManager's list, so table rows must follow that list's order.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class AgentTableCellRenderer implements TableCellRenderer {
    public static final Color firstRowBackground = UI.General.getFirstRowBackgroundColor();

    public static final Color alternateRowBackground = UI.General.getAlternateRowBackgroundColor();

    private JLabel label = new JLabel();

    public AgentTableCellRenderer() {
        this.label.setOpaque(true);

        this.label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
       // The view row index is used directly as an index into the manager's agent list, so a row
       // with no matching agent fails here.
       return configureLabel((Agent) AgentManager.getAgents().get(row), table, value, isSelected, hasFocus, row, column);
    }

    private JLabel configureLabel(Agent agent, JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (table == null) {
            // With no table given, a fresh GTable supplies the default selection and foreground
            // colours.
            table = new GTable();

        }

        // The same label is returned for every cell, so each call must set every property again;
        // for example, the foreground is assigned in all non-selected branches.
        JLabel label = this.label;

        if (isSelected) {
            label.setBackground(table.getSelectionBackground());
            label.setForeground(table.getSelectionForeground());
        } else if (row % 2 == 0) {
            label.setBackground(firstRowBackground);
        } else {
            label.setBackground(alternateRowBackground);
        }

        if (!isSelected) {
            // The searchable check is only evaluated for a running agent; failing either test
            // gives the disabled colour.
            if(!agent.isRunning() || !((QueryAgent) agent).isSearchable()){
               label.setForeground( GuiUtilities.getDisabledLabelForegroundColor());
            } else {
               label.setForeground(table.getForeground());
            }
        }

        // The cell value must be a String, or this cast throws.
        label.setText((String) value);
        label.setVerticalAlignment(SwingConstants.TOP);

        return label;
    }
}
