package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.laf.UI;
import org.virion.jam.util.SimpleListener;

import javax.swing.CellRendererPane;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * A column of check boxes at the left of a table, one per row, showing which rows are selected. Clicking a check
 * box adds its row to the selection or takes it out, without touching the other rows, and dragging down the check
 * boxes checks or unchecks every row passed; a check box above them selects or clears all rows. The column stays in
 * view when the table scrolls sideways, and so do the table's sticky columns, which are shown by a second table (a
 * {@link LeftTable}) beside it.
 * <p>
 * Subclasses say whether the table is empty, whether the selection may change now, what colour a disabled table's
 * check boxes have, and when to redraw.
 */
public abstract class FastTableSelector extends JComponent {

    private static final String WIDTH_KEY_PREFIX = "stickyColumnWidth.";

    private final JTable table;
    private final LeftTable leftTable;
    private final Preferences preferences;
    private final JCheckBox checkBox = new JCheckBox();
    private final CellRendererPane rendererPane = new CellRendererPane();
    private final SelectAllBox selectAllBox = new SelectAllBox();
    /** The row the mouse is over, or null. */
    private Integer mouseRow = null;
    /** True while the user drags down the check boxes. */
    private boolean selecting = false;
    /** Whether the rows dragged over are being checked (true) or unchecked. */
    private boolean checking = true;
    private int dragAnchorRow = -1;

    private List<String> stickyColumnNames = Collections.emptyList();
    private Map<String, StickyColumnSettings> stickyColumnSettings = Collections.emptyMap();
    private int firstFreePosition = 0;
    private final List<TableColumn> originalColumns = new ArrayList<>();

    /**
     * Width, header and position of a sticky column.
     */
    public static class StickyColumnSettings {
        private final int width;
        private final TableCellRenderer headerRenderer;
        private final int position;

        /**
         * @param width          the column's width in pixels
         * @param headerRenderer renderer of the column's header; null for the table's default one
         * @param position       where the column goes among the sticky columns, from 0 at the left
         */
        public StickyColumnSettings(int width, TableCellRenderer headerRenderer, int position) {
            this.width = width;
            this.headerRenderer = headerRenderer;
            this.position = position;
        }

        public int getWidth() {
            return width;
        }

        public TableCellRenderer getHeaderRenderer() {
            return headerRenderer;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * A table showing some columns (the sticky ones) of another table, its main table: it has the main table's
     * model, rows, selection, row height, renderers and editors, and its own columns.
     */
    public static class LeftTable extends GTable {
        private final JTable mainTable;

        /**
         * @param mainTable the table whose rows this one shows
         */
        public LeftTable(JTable mainTable) {
            super(mainTable.getModel());
            this.mainTable = mainTable;
            setAutoCreateColumnsFromModel(false);
            setColumnModel(new DefaultTableColumnModel());
            setSelectionModel(mainTable.getSelectionModel());
            setRowHeight(mainTable.getRowHeight());
            setFillsViewportHeight(false);
            mainTable.addPropertyChangeListener("model", e -> setModel(mainTable.getModel()));
            mainTable.addPropertyChangeListener("selectionModel", e -> setSelectionModel(mainTable.getSelectionModel()));
            mainTable.addPropertyChangeListener("rowHeight", e -> setRowHeight(mainTable.getRowHeight()));
        }

        /**
         * @return the table whose rows this one shows
         */
        public JTable getMainTable() {
            return mainTable;
        }

        @Override
        public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
            return mainTable == null ? super.getDefaultRenderer(columnClass) : mainTable.getDefaultRenderer(columnClass);
        }

        @Override
        public TableCellEditor getDefaultEditor(Class<?> columnClass) {
            return mainTable == null ? super.getDefaultEditor(columnClass) : mainTable.getDefaultEditor(columnClass);
        }
    }

    /**
     * @param table       the table whose rows are selected
     * @param scrollPane  the scroll pane the table is in; the check boxes (and the sticky columns) go in its row header
     * @param leftTable   the table for the sticky columns; null for none
     * @param preferences where the widths the user gives the sticky columns are kept; null to not keep them
     */
    public FastTableSelector(JTable table, JScrollPane scrollPane, LeftTable leftTable, Preferences preferences) {
        this.table = table;
        this.leftTable = leftTable;
        this.preferences = preferences;
        checkBox.setOpaque(false);
        checkBox.setBorderPaintedFlat(true);
        add(rendererPane);
        setOpaque(true);

        GPanel rowHeader = new GPanel(new BorderLayout());
        rowHeader.add(this, BorderLayout.WEST);
        GPanel corner = new GPanel(new BorderLayout());
        corner.add(selectAllBox, BorderLayout.WEST);
        if (leftTable != null) {
            rowHeader.add(leftTable, BorderLayout.CENTER);
            corner.add(leftTable.getTableHeader(), BorderLayout.CENTER);
            table.addPropertyChangeListener("model", e -> rebuildLeftColumns());
            leftTable.getColumnModel().addColumnModelListener(widthSaver);
        }
        scrollPane.setRowHeaderView(rowHeader);
        scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, corner);

        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                startChecking(e.getPoint());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                setMouseRow(rowAt(e.getPoint()));
                continueChecking(e.getPoint());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                setSelecting(false);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                setMouseRow(rowAt(e.getPoint()));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setMouseRow(null);
            }
        };
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);

        addListener(() -> {
            revalidate();
            repaint();
        });
    }

    /**
     * @return true if the table has no rows to select
     */
    protected abstract boolean tableIsEmpty();

    /**
     * @return true if the selection may change now; may ask the user (e.g. to save changes to what is selected)
     */
    protected abstract boolean mayCheck();

    /**
     * @return the colour of the check box column while the table is disabled
     */
    protected abstract Color getDisabledColor();

    /**
     * Registers a listener to be told whenever the table's rows or selection change, so the check boxes are redrawn.
     */
    protected abstract void addListener(SimpleListener listener);

    /**
     * @param table a main table or the table of its sticky columns
     * @return the main table
     */
    public static JTable getMainTable(JTable table) {
        return table instanceof LeftTable ? ((LeftTable) table).getMainTable() : table;
    }

    /**
     * @return the table of the sticky columns, or null if there is none
     */
    public GTable getLeftTableForStickyColumns() {
        return leftTable;
    }

    /**
     * Gives the table of the sticky columns its columns, taken from the main table by name (the main table's own
     * column objects, with their renderers and editors, while it has them). Columns the model does not have are left
     * out. The caller takes the sticky columns out of the main table.
     *
     * @param columnNames       sticky columns without settings, in order; their widths are the user's (kept in the
     *                          preferences)
     * @param settings          sticky columns with a fixed width, header and position, by name
     * @param firstFreePosition the first position a column without settings may take (see
     *                          {@link StickyColumnSettings#getPosition()})
     */
    public void createLeftTableModel(List<String> columnNames, Map<String, StickyColumnSettings> settings, int firstFreePosition) {
        this.stickyColumnNames = new ArrayList<>(columnNames);
        this.stickyColumnSettings = new HashMap<>(settings);
        this.firstFreePosition = firstFreePosition;
        rebuildLeftColumns();
    }

    /**
     * @return the columns of the table of the sticky columns, from the left
     */
    public List<TableColumn> getOriginalColumns() {
        return new ArrayList<>(originalColumns);
    }

    /**
     * Highlights the check box of the row the mouse is over.
     *
     * @param row the row, or null for none
     */
    public void setMouseRow(Integer row) {
        if (row == null ? mouseRow != null : !row.equals(mouseRow)) {
            mouseRow = row;
            repaint();
        }
    }

    /**
     * Starts or ends checking rows by dragging; ending it ends the selection change.
     */
    public void setSelecting(boolean selecting) {
        if (this.selecting && !selecting) {
            table.getSelectionModel().setValueIsAdjusting(false);
            dragAnchorRow = -1;
        }
        this.selecting = selecting;
    }

    @Override
    public void repaint() {
        super.repaint();
        if (selectAllBox != null) {
            selectAllBox.repaint();
        }
    }

    private int getColumnWidth() {
        return checkBox.getPreferredSize().width + 2 * LookAndFeelUtilities.getStandardGap();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(getColumnWidth(), table.getRowCount() * table.getRowHeight());
    }

    private Integer rowAt(Point point) {
        int row = table.rowAtPoint(new Point(0, point.y));
        return row < 0 ? null : row;
    }

    private void startChecking(Point point) {
        Integer row = rowAt(point);
        if (row == null || tableIsEmpty() || !table.isEnabled() || !mayCheck()) {
            return;
        }
        checking = !table.isRowSelected(row);
        dragAnchorRow = row;
        table.getSelectionModel().setValueIsAdjusting(true);
        selecting = true;
        applyCheck(row, row);
        table.requestFocusInWindow();
    }

    private void continueChecking(Point point) {
        Integer row = rowAt(point);
        if (!selecting || row == null || dragAnchorRow < 0) {
            return;
        }
        applyCheck(Math.min(dragAnchorRow, row), Math.max(dragAnchorRow, row));
    }

    private void applyCheck(int fromRow, int toRow) {
        ListSelectionModel selection = table.getSelectionModel();
        if (checking) {
            selection.addSelectionInterval(fromRow, toRow);
        } else {
            selection.removeSelectionInterval(fromRow, toRow);
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(0, 0, getWidth(), getHeight());
        }
        boolean enabled = table.isEnabled();
        g.setColor(enabled ? table.getBackground() : getDisabledColor());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        if (tableIsEmpty()) {
            return;
        }
        int first = table.rowAtPoint(new Point(0, clip.y));
        int last = table.rowAtPoint(new Point(0, clip.y + clip.height - 1));
        if (first < 0) {
            return;
        }
        if (last < 0) {
            last = table.getRowCount() - 1;
        }
        Dimension boxSize = checkBox.getPreferredSize();
        for (int row = first; row <= last; row++) {
            Rectangle rowBounds = table.getCellRect(row, 0, true);
            boolean selected = table.isRowSelected(row);
            if (enabled) {
                Color background = selected ? table.getSelectionBackground()
                        : (mouseRow != null && mouseRow == row) ? hoverColor() : null;
                if (background != null) {
                    g.setColor(background);
                    g.fillRect(0, rowBounds.y, getWidth(), rowBounds.height);
                }
            }
            checkBox.setSelected(selected);
            checkBox.setEnabled(enabled);
            int x = (getWidth() - boxSize.width) / 2;
            int y = rowBounds.y + (rowBounds.height - boxSize.height) / 2;
            rendererPane.paintComponent(g, checkBox, this, x, y, boxSize.width, boxSize.height);
        }
    }

    private static Color hoverColor() {
        return LookAndFeelUtilities.isDarkTheme() ? LookAndFeelUtilities.getDarkHoverColor() : LookAndFeelUtilities.getLightHoverColor();
    }

    /**
     * Puts the sticky columns into the table of the sticky columns, in order.
     */
    private void rebuildLeftColumns() {
        if (leftTable == null) {
            return;
        }
        TableModel model = table.getModel();
        TableColumnModel mainColumns = table.getColumnModel();
        TableColumnModel leftColumns = leftTable.getColumnModel();
        leftColumns.removeColumnModelListener(widthSaver);
        while (leftColumns.getColumnCount() > 0) {
            leftColumns.removeColumn(leftColumns.getColumn(0));
        }
        originalColumns.clear();
        for (String name : StickyColumnSupport.orderColumns(stickyColumnNames, stickyColumnSettings, firstFreePosition)) {
            int modelIndex = findModelColumn(model, name);
            if (modelIndex < 0) {
                continue;
            }
            TableColumn column = findColumn(mainColumns, modelIndex);
            if (column == null) {
                column = new TableColumn(modelIndex);
            }
            column.setHeaderValue(name);
            StickyColumnSettings settings = stickyColumnSettings.get(name);
            if (settings != null) {
                column.setPreferredWidth(settings.getWidth());
                column.setWidth(settings.getWidth());
                if (settings.getHeaderRenderer() != null) {
                    column.setHeaderRenderer(settings.getHeaderRenderer());
                }
            } else if (preferences != null) {
                int width = preferences.getInt(WIDTH_KEY_PREFIX + name, column.getPreferredWidth());
                column.setPreferredWidth(width);
                column.setWidth(width);
            }
            leftColumns.addColumn(column);
            originalColumns.add(column);
        }
        leftColumns.addColumnModelListener(widthSaver);
        leftTable.setPreferredScrollableViewportSize(leftTable.getPreferredSize());
        leftTable.revalidate();
        leftTable.getTableHeader().revalidate();
        revalidate();
        repaint();
    }

    private static int findModelColumn(TableModel model, String name) {
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (name.equals(model.getColumnName(i))) {
                return i;
            }
        }
        return -1;
    }

    private static TableColumn findColumn(TableColumnModel columns, int modelIndex) {
        for (int i = 0; i < columns.getColumnCount(); i++) {
            if (columns.getColumn(i).getModelIndex() == modelIndex) {
                return columns.getColumn(i);
            }
        }
        return null;
    }

    /**
     * Keeps the widths the user gives the sticky columns without settings, and makes room for them.
     */
    private final TableColumnModelListener widthSaver = new TableColumnModelListener() {
        @Override
        public void columnMarginChanged(ChangeEvent e) {
            if (leftTable == null) {
                return;
            }
            for (TableColumn column : originalColumns) {
                Object name = column.getHeaderValue();
                if (preferences != null && name != null && !stickyColumnSettings.containsKey(name.toString())) {
                    preferences.putInt(WIDTH_KEY_PREFIX + name, column.getWidth());
                }
            }
            leftTable.revalidate();
            leftTable.getTableHeader().revalidate();
        }

        @Override
        public void columnAdded(TableColumnModelEvent e) {
            leftTable.revalidate();
        }

        @Override
        public void columnRemoved(TableColumnModelEvent e) {
            leftTable.revalidate();
        }

        @Override
        public void columnMoved(TableColumnModelEvent e) {
            leftTable.repaint();
        }

        @Override
        public void columnSelectionChanged(ListSelectionEvent e) {
            leftTable.repaint();
        }
    };

    /**
     * The check box above the column of check boxes: checked when every row is selected; clicking it selects every
     * row, or clears the selection if every row is selected.
     */
    private final class SelectAllBox extends JComponent {

        private SelectAllBox() {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (tableIsEmpty() || !table.isEnabled() || !mayCheck()) {
                        return;
                    }
                    if (allSelected()) {
                        table.clearSelection();
                    } else {
                        table.selectAll();
                    }
                    FastTableSelector.this.repaint();
                }
            });
        }

        private boolean allSelected() {
            return table.getRowCount() > 0 && table.getSelectedRowCount() == table.getRowCount();
        }

        @Override
        public Dimension getPreferredSize() {
            int height = table.getTableHeader() != null ? table.getTableHeader().getPreferredSize().height : table.getRowHeight();
            return new Dimension(getColumnWidth(), height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(UI.General.getPanelLightColor());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(UI.General.getBorderDarkColor());
            g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
            if (tableIsEmpty()) {
                return;
            }
            Dimension boxSize = checkBox.getPreferredSize();
            checkBox.setSelected(allSelected());
            checkBox.setEnabled(table.isEnabled());
            rendererPane.paintComponent(g, checkBox, this, (getWidth() - boxSize.width) / 2,
                    (getHeight() - boxSize.height) / 2, boxSize.width, boxSize.height);
        }
    }
}
