package com.nordedex.iseek.gui.xjam;

import com.nordedex.components.TableSortingManager;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model sorted by one column. Clicking a column header (once a header
 * is set) sorts by that column, clicking it again reverses the order.
 * <p>
 * Values are compared with the comparator set for their column's class, else by their natural order when they are
 * {@link Comparable}, else by their text. Empty cells come first.
 */
public class TableSorter extends AbstractTableModel {

    private static final int DESCENDING = -1;
    private static final int NOT_SORTED = 0;
    private static final int ASCENDING = 1;

    private final TableModel tableModel;
    private final Map<Class<?>, Comparator<?>> columnComparators = new HashMap<Class<?>, Comparator<?>>();
    private int sortColumn = -1;
    private int sortingStatus = NOT_SORTED;
    private Integer[] viewToModel;
    private TableSortingManager headerSorting;

    public TableSorter(TableModel tableModel) {
        this.tableModel = tableModel;
        tableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    // columns were added or removed: the table showing this model makes its columns again
                    viewToModel = null;
                    fireTableStructureChanged();
                } else {
                    sortingStatusChanged();
                }
            }
        });
    }

    public TableSorter(TableModel tableModel, JTableHeader tableHeader) {
        this(tableModel);
        setTableHeader(tableHeader);
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    /**
     * Lets clicks on the header of the table showing this model choose the sort column.
     */
    public void setTableHeader(JTableHeader tableHeader) {
        JTable table = tableHeader == null ? null : tableHeader.getTable();
        if (table == null) {
            headerSorting = null;
            return;
        }
        headerSorting = new TableSortingManager(table, new Runnable() {
            public void run() {
                setSortingStatus(headerSorting.getSortColumn(), headerSorting.isReverseSort() ? DESCENDING : ASCENDING);
            }
        }, false);
        showSortingInHeader();
    }

    /**
     * @param column the model column to sort by
     * @param status 1 for ascending, -1 for descending, 0 for not sorted
     */
    public void setSortingStatus(int column, int status) {
        sortColumn = status == NOT_SORTED ? -1 : column;
        sortingStatus = sortColumn < 0 ? NOT_SORTED : status;
        showSortingInHeader();
        sortingStatusChanged();
    }

    public void setColumnComparator(Class<?> type, Comparator<?> comparator) {
        if (comparator == null) {
            columnComparators.remove(type);
        } else {
            columnComparators.put(type, comparator);
        }
        sortingStatusChanged();
    }

    /**
     * Sorts the rows again (e.g. after the values of the underlying model changed) and tells the listeners.
     */
    public void sortingStatusChanged() {
        viewToModel = null;
        fireTableDataChanged();
    }

    /**
     * @param viewIndex a row of this model
     * @return the row of the underlying model it shows
     */
    public int modelIndex(int viewIndex) {
        return getViewToModel()[viewIndex];
    }

    private void showSortingInHeader() {
        if (headerSorting != null) {
            headerSorting.setSortColumn(sortColumn);
            headerSorting.setReverseSort(sortingStatus == DESCENDING);
        }
    }

    private synchronized Integer[] getViewToModel() {
        int rowCount = tableModel.getRowCount();
        if (viewToModel == null || viewToModel.length != rowCount) {
            Integer[] rows = new Integer[rowCount];
            for (int i = 0; i < rowCount; i++) {
                rows[i] = i;
            }
            if (sortingStatus != NOT_SORTED && sortColumn >= 0 && sortColumn < tableModel.getColumnCount()) {
                final Comparator<Object> comparator = getComparator(sortColumn);
                Arrays.sort(rows, new Comparator<Integer>() {
                    public int compare(Integer row1, Integer row2) {
                        int result = comparator.compare(tableModel.getValueAt(row1, sortColumn), tableModel.getValueAt(row2, sortColumn));
                        return sortingStatus == DESCENDING ? -result : result;
                    }
                });
            }
            viewToModel = rows;
        }
        return viewToModel;
    }

    @SuppressWarnings("unchecked")
    private Comparator<Object> getComparator(int column) {
        final Comparator<Object> columnComparator = (Comparator<Object>) columnComparators.get(tableModel.getColumnClass(column));
        return new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                if (o1 == null || o2 == null) {
                    return o1 == null ? (o2 == null ? 0 : -1) : 1;
                }
                if (columnComparator != null) {
                    return columnComparator.compare(o1, o2);
                }
                if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
                    return ((Comparable<Object>) o1).compareTo(o2);
                }
                return o1.toString().compareToIgnoreCase(o2.toString());
            }
        };
    }

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return tableModel.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return tableModel.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(modelIndex(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        tableModel.setValueAt(value, modelIndex(row), column);
    }
}
