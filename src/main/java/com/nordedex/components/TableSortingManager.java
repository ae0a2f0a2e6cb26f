package com.nordedex.components;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Lets the user choose how a table is sorted by clicking its column headers, and shows the choice with an arrow in
 * the header of the sorted column. Clicking the sorted column again reverses the order. The manager does not sort:
 * it tells its owner, which sorts the rows itself (possibly in the background, see
 * {@link #setSortingInProgress(boolean)}).
 */
public class TableSortingManager {

    private static final int ARROW_SIZE = 7;

    private final JTable table;
    private final Runnable sortChangedListener;
    private final boolean reverseFirst;
    private int sortColumn = -1;
    private boolean reverseSort = false;
    private boolean sortingInProgress = false;

    /**
     * @param table               the table whose headers choose the sorting
     * @param sortChangedListener run (on the event dispatch thread) when the user changes the sorting
     * @param reverseFirst        true to sort a newly chosen column in reverse order first
     */
    public TableSortingManager(JTable table, Runnable sortChangedListener, boolean reverseFirst) {
        this.table = table;
        this.sortChangedListener = sortChangedListener;
        this.reverseFirst = reverseFirst;
        JTableHeader header = table.getTableHeader();
        // the look and feel's own header renderer, without what the table's header may wrap around it
        TableCellRenderer lookAndFeelRenderer = new JTableHeader().getDefaultRenderer();
        header.setDefaultRenderer(new SortArrowRenderer(lookAndFeelRenderer));
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                headerClicked(e);
            }
        });
    }

    /**
     * @return the model index of the column the table is sorted by, or -1 if none
     */
    public int getSortColumn() {
        return sortColumn;
    }

    /**
     * Shows the table as sorted by a column. This does not tell the listener.
     *
     * @param modelColumn the column's model index, or -1 for none
     */
    public void setSortColumn(int modelColumn) {
        sortColumn = modelColumn;
        repaintHeader();
    }

    /**
     * @return true if the table is sorted in reverse (descending) order
     */
    public boolean isReverseSort() {
        return reverseSort;
    }

    /**
     * Shows the table as sorted in reverse order or not. This does not tell the listener.
     */
    public void setReverseSort(boolean reverse) {
        reverseSort = reverse;
        repaintHeader();
    }

    /**
     * Gives another manager (e.g. that of a table showing other columns of the same rows) this one's sort column and
     * order, without telling its listener.
     */
    public void copySortStateTo(TableSortingManager other) {
        if (other == null || other == this) {
            return;
        }
        other.sortColumn = sortColumn;
        other.reverseSort = reverseSort;
        other.repaintHeader();
    }

    /**
     * Shows whether the rows are being sorted now: the header shows a busy cursor and a faded arrow meanwhile. May be
     * called from any thread.
     */
    public void setSortingInProgress(boolean inProgress) {
        ThreadUtilities.invokeNowOrLater(() -> {
            sortingInProgress = inProgress;
            JTableHeader header = table.getTableHeader();
            if (header != null) {
                header.setCursor(inProgress ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
            }
            repaintHeader();
        });
    }

    private void headerClicked(MouseEvent e) {
        JTableHeader header = table.getTableHeader();
        if (!SwingUtilities.isLeftMouseButton(e) || e.isPopupTrigger() || header.getResizingColumn() != null
                || header.getCursor().getType() == Cursor.E_RESIZE_CURSOR) {
            return;
        }
        int viewColumn = header.columnAtPoint(e.getPoint());
        if (viewColumn < 0) {
            return;
        }
        int modelColumn = table.convertColumnIndexToModel(viewColumn);
        if (modelColumn == sortColumn) {
            reverseSort = !reverseSort;
        } else {
            sortColumn = modelColumn;
            reverseSort = reverseFirst;
        }
        repaintHeader();
        sortChangedListener.run();
    }

    private void repaintHeader() {
        JTableHeader header = table.getTableHeader();
        if (header != null) {
            header.repaint();
        }
    }

    /**
     * The look and feel's header renderer, with an arrow in the sorted column's header.
     */
    private final class SortArrowRenderer implements TableCellRenderer {
        private final TableCellRenderer delegate;

        private SortArrowRenderer(TableCellRenderer delegate) {
            this.delegate = delegate;
        }

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = delegate.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                boolean sorted = t != null && column >= 0 && t.convertColumnIndexToModel(column) == sortColumn;
                label.setIcon(sorted ? new ArrowIcon(reverseSort, sortingInProgress) : null);
                label.setHorizontalTextPosition(SwingConstants.LEADING);
            }
            return component;
        }
    }

    /**
     * A small triangle pointing up (ascending) or down (descending).
     */
    private static final class ArrowIcon implements Icon {
        private final boolean descending;
        private final boolean faded;

        private ArrowIcon(boolean descending, boolean faded) {
            this.descending = descending;
            this.faded = faded;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(faded ? UI.General.getTextStatusColor() : UI.General.getTextSecondaryColor());
                int top = y + 1;
                int bottom = y + ARROW_SIZE - 2;
                Polygon triangle = new Polygon();
                if (descending) {
                    triangle.addPoint(x, top);
                    triangle.addPoint(x + ARROW_SIZE, top);
                    triangle.addPoint(x + ARROW_SIZE / 2, bottom + 1);
                } else {
                    triangle.addPoint(x, bottom);
                    triangle.addPoint(x + ARROW_SIZE, bottom);
                    triangle.addPoint(x + ARROW_SIZE / 2, top - 1);
                }
                g2.fill(triangle);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return ARROW_SIZE + 1;
        }

        @Override
        public int getIconHeight() {
            return ARROW_SIZE;
        }
    }
}
