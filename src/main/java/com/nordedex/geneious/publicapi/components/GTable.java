package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import java.awt.Component;
import java.awt.Rectangle;

/**
 * The program's table: a {@link JTable} that fills the height of its scroll pane (so the empty area below the
 * rows takes the table's background and receives its clicks) and can highlight the row under the mouse.
 */
public class GTable extends JTable {

    private int hoveredRow = -1;

    public GTable() {
        super();
        setFillsViewportHeight(true);
    }

    public GTable(TableModel model) {
        super(model);
        setFillsViewportHeight(true);
    }

    /**
     * Highlights a row as the one under the mouse.
     *
     * @param row index of the row, or -1 for none
     */
    public void setHoveredRow(int row) {
        if (row == hoveredRow) {
            return;
        }
        int previous = hoveredRow;
        hoveredRow = row;
        repaintRow(previous);
        repaintRow(row);
    }

    private void repaintRow(int row) {
        if (row >= 0 && row < getRowCount()) {
            Rectangle bounds = getCellRect(row, 0, true);
            repaint(0, bounds.y, getWidth(), bounds.height);
        }
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        if (row == hoveredRow && !isRowSelected(row)) {
            component.setBackground(LookAndFeelUtilities.isDarkTheme()
                    ? LookAndFeelUtilities.getDarkHoverColor() : LookAndFeelUtilities.getLightHoverColor());
        }
        return component;
    }
}
