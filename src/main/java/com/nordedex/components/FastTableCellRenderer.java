package com.nordedex.components;

import com.nordedex.geneious.publicapi.laf.UI;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import java.awt.Color;
import java.awt.Component;

/**
 * The base of cell renderers for tables with a {@link FastTableSelector}: cells of a row share its look in the main
 * table and in the table of its sticky columns.
 */
public abstract class FastTableCellRenderer implements TableCellRenderer {

    /**
     * Gives a cell the look of its row: the selection colours if the row is selected, else the striped row
     * background and the given foreground.
     *
     * @param table      the table the cell is in (the main table or the table of its sticky columns)
     * @param isSelected true if the cell's row is selected
     * @param hasFocus   true if the cell is the table's focused cell (it looks like the rest of its row)
     * @param c          the cell's component
     * @param row        the cell's row
     * @param previous   the foreground to use when the row is not selected
     */
    protected void applyDefaultFormat(JTable table, boolean isSelected, boolean hasFocus, Component c, int row, Color previous) {
        if (c instanceof JComponent) {
            ((JComponent) c).setOpaque(true);
        }
        c.setFont(table.getFont());
        if (isSelected) {
            c.setBackground(table.getSelectionBackground());
            c.setForeground(table.getSelectionForeground());
        } else {
            c.setBackground(UI.General.getRowBackgroundColor(row));
            c.setForeground(previous);
        }
    }
}
