package com.nordedex.iseek.gui;

import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.utilities.CollectionUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

@SuppressWarnings("UnusedDeclaration")
public class ViewStatePreferences {
    private static final boolean logEnabled = false;
    private static final Logger logger = Logger.getLogger(ViewStatePreferences.class.getName());

    static String nodePath(DefaultMutableTreeNode node) {
        Object[] objectPath = new TreePath(node.getPath()).getPath();
        StringBuilder ret = new StringBuilder();

        for (Object o : objectPath) {
            if (o instanceof DefaultMutableTreeNode) {
                final String nodePathElement = ("" + o).replace("/", "_");
                if (ret.length() > 0) {
                    ret.append("/");
                }
                ret.append(nodePathElement);
            }
        }
        return ret.toString();
    }

    private static boolean getNodeBoolean(Preferences prefs, String path, boolean defaultValue) {
        logger.fine(path + ";dv=" + defaultValue);
        if (path.startsWith("/")) {
            path = path.substring(1);       // get preferences does not like paths with leading slashes
        }
        // the parent part of the path is a preferences node, the last part is the key within it
        int i = path.lastIndexOf('/');
        if (i > 0) {
            String p;
            String tail;
            p = path.substring(0, i);
            tail = path.substring(i + 1);
            path = tail;
            prefs = prefs.node(p);
        }
        return prefs.getBoolean(path, defaultValue);
    }

    private static void saveExpandedNodes(JTree tree, Preferences prefs, DefaultMutableTreeNode node) {
        if (expansionDepth.get() > 0) {
            return; // saving during restore
        }
        TreePath tp = new TreePath(node.getPath());
        String key = nodePath(node);
        if (key.startsWith("/")) {
            key = key.substring(1);       // get preferences does not like paths with leading slashes
        }

        // delete this key if there is one, see restoreNodeState() . if folders are being deleted, we don't want to keep state for them forever
        // .. except for "Root" and "Shared Databases"
        Preferences nodePrefs = prefs;
        int i = key.lastIndexOf('/');
        if (i > 0) {
            String p;
            String tail;
            p = key.substring(0, i);
            tail = key.substring(i + 1);
            key = tail;
            nodePrefs = prefs.node(p);
        }

        if(!key.equals("Root") && !key.endsWith("Shared Databases")) {
            try {
                if(nodePrefs.nodeExists(key)) {
                    nodePrefs.node(key).removeNode();
                }
            } catch (BackingStoreException e) {
                if(!ProductName.ignoresBackingStoreErrors()) {
                    throw new RuntimeException(e);
                }
            }
        }

        // only nodes with children have an expansion state
        if (node.getChildCount() <= 0) {
            return;
        }


        boolean isExp = tree.isExpanded(tp);
        nodePrefs.putBoolean(key, isExp);

        if (isExp) {
            for (Enumeration enumer = node.children(); enumer.hasMoreElements();) {
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) enumer.nextElement();
                saveExpandedNodes(tree, prefs, childNode);
            }
        }
    }

    public static void saveTreeState(JTree tree, Preferences prefs) {
        saveExpansion(tree, prefs);
        saveSelection(tree, prefs);
    }

    public static void saveExpansion(JTree tree, Preferences prefs) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        saveExpandedNodes(tree, prefs, root);
    }

    public static void saveSelection(JTree tree, Preferences prefs) {
        String selPath = "";

        TreePath tp = tree.getSelectionPath();
        if (tp != null) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
            selPath = nodePath(selectedNode);
        }

        if (!selPath.equals(""))    // don't write blank junk to performance prefs
        {
            prefs.put(".selected", selPath);
        }
    }

    public static void restoreTreeState(JTree tree, Preferences prefs, DefaultMutableTreeNode lowestAttached, Set<DefaultMutableTreeNode> knownExpandedNodes) {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
        restoreNodeState(tree, prefs, rootNode, lowestAttached, knownExpandedNodes);
    }

    private static void restoreNodeState(JTree tree, Preferences prefs, DefaultMutableTreeNode node, DefaultMutableTreeNode expandIfExpandedTo, Set<DefaultMutableTreeNode> knownExpandedNodes) {
        applyNodeState(tree, prefs, node, true, node == expandIfExpandedTo, knownExpandedNodes.contains(node));

        TreeModel model = tree.getModel();

        for (int i = 0; i < model.getChildCount(node); i++) {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) model.getChild(node, i);
            restoreNodeState(tree, prefs, childNode, expandIfExpandedTo, knownExpandedNodes);
        }
    }

    private static AtomicInteger expansionDepth = new AtomicInteger();

    public static void applyNodeState(JTree tree, Preferences prefs, DefaultMutableTreeNode node, boolean setExpandedState, boolean setSelectedIfExpanded, boolean nodeExistsInModel) {
        expansionDepth.incrementAndGet();

        TreePath tp = new TreePath(node.getPath());
        String key = nodePath(node);

        if (setExpandedState &&
                (getNodeBoolean(prefs, key, nodeExistsInModel) ||
                node.isRoot())) {
            tree.expandPath(tp);
        }

        String selectedKey = prefs.get(".selected", "");
        if (key.equals(selectedKey)) {
            int row = tree.getRowForPath(tp);
            tree.setSelectionInterval(row, row);
        }

        if (setSelectedIfExpanded) {
            if (tree.getSelectionCount() == 0 && selectedKey.equals("")) {
                tree.setSelectionInterval(0, 0);
            }
        }
        expansionDepth.decrementAndGet();
    }

    private static final int unorderedPosition = 9999999;   // ColumnModel position for unknown columns is the maximum, so they go last

    /**
     * Save the layout of the columns of the table to the performance preferences.
     * don't save the width of the column of the table if the columns have just been auto-resized, so that users don't
     * notice that the columns have been resized ever, and there's no point in storing those values, as the table's getPreferredSize()
     * will give us the value on restore
     *
     * @return always true
     */
    public static boolean saveTableLayout(Preferences perf, String tableKey, JTable table, TableComparatorChooser comparatorChooser, String columnThatWasUsedToAutoSize) {
        Utils.assertEventDispatchThread();
        TableColumnModel columnModel = table.getColumnModel();

        int columnCount = columnModel.getColumnCount();
        if (columnCount > 0) {
            Container tableParent = table.getParent();
            if (tableParent != null) {
                int prefMinWidth = table.getPreferredSize().width;
                int scrollPaneWidth = tableParent.getWidth();
                if (scrollPaneWidth != prefMinWidth) {
                    columnThatWasUsedToAutoSize = "";    // we want to record all columns sizes here
                }
            }

            //save the sort order
            if (comparatorChooser != null) {
                List sortColumns = comparatorChooser.getSortingColumns();
                if (sortColumns.size() > 0) {

                    int sortIndexModel = (Integer) sortColumns.get(0);
                    // sorted by model column index notice

                    String colName = table.getModel().getColumnName(sortIndexModel);
                    boolean isReverse = comparatorChooser.isColumnReverse(sortIndexModel);
                    setSortColumn(perf, tableKey, colName);
                    setSortReversed(perf, tableKey, isReverse);
                }
            }

            List<String> allColumns = new ArrayList<String>();

            for (int i = 0; i < columnCount; i++) {
                TableColumn column = columnModel.getColumn(i);
                String columnName = table.getColumnName(i);
                allColumns.add(columnName);

                boolean saveSize = true;
                if (columnName.length() > 0 && columnName.equals(columnThatWasUsedToAutoSize)) {
                    saveSize = false; // don't save column width, because it was auto - resized
                }

                int width = column.getWidth();
                String key = tableKey + "." + columnName;
                if (saveSize) {
                    perf.putInt(key + ".size", width);
                }
            }

            // don't mess with the position values of the going away columns
            String[] aryColumnNames = allColumns.toArray(new String[allColumns.size()]);
            savePositions(perf, tableKey, aryColumnNames);
        }

        return true;
    }

    /** 
     * Set the position values for columns currently 'after' this column - needed if we're immediately about to add new columns that are after the previous column but we don't want them to appear at the end.
     */
    public static void setPositionsAfter(Preferences perf, String tableName, String colName, String... newColumnNames) {
        String posKey = tableName + ".position.";

        double val = perf.getDouble(posKey+colName, Double.NaN);
        if(Double.isNaN(val)) {
            return;
        }

        for (String newColName : newColumnNames) {
            val += 0.001;
            perf.putDouble(posKey+newColName, val);
        }
    }

    /** If missing, or if missing in table, saves positions, based on the order of the passed columns
     *  Creates positions for currently-missing columns.
     */
    public static void savePositions(Preferences perf, String tableKey, String[] originalColumnNames) {
        String posKey = tableKey + ".position.";

        List<ColumnPosition> existingPositions = new ArrayList<ColumnPosition>();
        
        double greatestValueOfInterest = 0;
        
        for (String colName : originalColumnNames) {
            double val = perf.getDouble(posKey+colName, Double.NaN);
            if(Double.isNaN(val)) {
                continue;
            }
            existingPositions.add(new ColumnPosition(colName, val));
            if(val < greatestValueOfInterest) {
                greatestValueOfInterest = val;
            }
        }
        List<ColumnPosition> orderedPositions = CollectionUtilities.sortedCopy(existingPositions);
        double lastVal = greatestValueOfInterest - 1;

        Iterator<ColumnPosition> posIter = orderedPositions.iterator();
        ColumnPosition nextPos = posIter.hasNext() ? posIter.next() : null;

        // iterate the column names in order; columns that already have a stored position keep it,
        // the others get a value between the previous position and the next stored one
        for (String colName : originalColumnNames) {
            if (nextPos != null && colName.equals(nextPos.columnName)) {
                lastVal = nextPos.position;
                nextPos = posIter.hasNext() ? posIter.next() : null;
            } else {
                double val;
                if(nextPos!= null) {
                    val = (lastVal + nextPos.position)/2;                    
                } else {
                    val = lastVal + 1.0;        // approximately
                }
                lastVal = val;
                perf.putDouble(posKey+colName, lastVal);                
            }
        }
        
    }

     private static class ColumnPosition implements Comparable {

        String columnName;
        double position;

        public ColumnPosition(String myColumnName, double myPosition) {
            columnName = myColumnName;
            position = myPosition;
        }

        public int compareByPosition(ColumnPosition o) {
            return Double.compare(this.position, o.position);
        }

        @Override
        public int compareTo(Object o) {
            return compareByPosition((ColumnPosition) o);
        }
    }

    public static String[] loadColumnOrder(Preferences perf, String key, String[] originalColumnNames) {

        String posKey = key + ".position.";
        List<ColumnPosition> goodPositions = new ArrayList<ColumnPosition>();
        List<String> underconstructionsOrDeleted = new ArrayList<String>();
        List<String> goingGoodPositions = new ArrayList<String>();


        double greatestPositionValueOfInterest = 0;
        for (String colName : originalColumnNames) {
            double val = perf.getDouble(posKey+colName, Double.NaN);
            if(!Double.isNaN(val)) {
                goodPositions.add(new ColumnPosition(colName, val));
                greatestPositionValueOfInterest = Math.max(greatestPositionValueOfInterest, val);
            } else {
                underconstructionsOrDeleted.add(colName);                
            }
        }

        // sort them
        Collections.sort(goodPositions);

        // break off greater positions

        for (ColumnPosition colPos : goodPositions) {
            if (colPos.position < unorderedPosition) {
                goingGoodPositions.add(colPos.columnName);
            }
        }

        // add all unknown columns
        for (String s: underconstructionsOrDeleted) {
            goingGoodPositions.add(s);
        }

        // add the ignored positions (> unorderedPosition)
        for (ColumnPosition colPos : goodPositions) {
            if (colPos.position >= unorderedPosition) {
                goingGoodPositions.add(colPos.columnName);
            }
        }

        return goingGoodPositions.toArray(new String[goingGoodPositions.size()]);
    }

    // use if normal saving is not appropriate
    public static void saveSortColumn(Preferences perf, String tableKey, String colName, boolean isReverse) {
        setSortColumn(perf, tableKey, colName);
        // save this as position -1, because otherwise the column order is not stable. If we add a new column that sorts before 'name' (say)
        // the name column would move positions in the table.
        // once a user makes a column reorder, then the position stuff will be used.
        perf.putInt(tableKey + ".position." + colName, -1);
        setSortReversed(perf, tableKey, isReverse);
    }

    private static void putIfMissing(Preferences perf, String perfKey, double value) {
        double x = perf.getDouble(perfKey, Double.NaN);
        if(Double.isNaN(x)) {
            perf.putDouble(perfKey, value);
        }
    }

    public static void savePositionOrder(Preferences perf, String tableKey, String[] orderedPositions, String[] unorderedPositions) {
        String posKey = tableKey + ".position.";
        for(int i=0; i<orderedPositions.length; i++) {
            putIfMissing(perf, posKey+orderedPositions[i], i);
        }
        for(int i=0; i<unorderedPositions.length; i++) {
            putIfMissing(perf, posKey+unorderedPositions[i], unorderedPosition+i);
        }
    }
    
    public static String getSortColumn(Preferences prefs, String tableKey) {
        return prefs.get(tableKey + ".sort", "Name");
    }

    public static boolean isSortReversed(Preferences prefs, String tableKey) {
        return prefs.getBoolean(tableKey + ".sort-reversed", false);
    }

    public static void setSortReversed(Preferences prefs, String tableKey, boolean isReversed) {
        prefs.putBoolean(tableKey + ".sort-reversed", isReversed);
    }

    public static void setSortColumn(Preferences prefs, String tableKey, String columnName) {
        prefs.put(tableKey + ".sort", columnName);
    }

    /**
     * Restore the order, sizes and sorting of the columns of the table from the performance preferences.
     *
     * @return always true
     */
    public static boolean restoreTableLayout(Preferences perf, String tableKey, JTable table, TableComparatorChooser comparatorChooser, String columnThatWasUsedToAutoSize) {
        Utils.assertEventDispatchThread();
        TableColumnModel columnModel = table.getColumnModel();
        int columnCount = columnModel.getColumnCount();

        TableColumn columnToGrow = null;

        int colToSortOnIndex = -1;
        String colToSort = getSortColumn(perf, tableKey);
        boolean sortingOnNameFallback = false;
        int totalColumnSize = 0;
        List<String> currentColumnNames = new ArrayList<String>();
        for (int i = 0; i < columnCount; i++) {
            currentColumnNames.add(table.getColumnName(i));
        }

        String[] newColumnOrder = loadColumnOrder(perf, tableKey, currentColumnNames.toArray(new String[currentColumnNames.size()]));

        for (int i = 0; i < columnCount; i++) {
            String columnNameToRestoreHere = newColumnOrder[i];

            // find where this column currently is
            int currentPositionOfRestorer = -1;
            for (int j = i; j < columnCount; j++) {
                if (table.getColumnName(j).equals(columnNameToRestoreHere)) {
                    currentPositionOfRestorer = j;
                }
            }

            columnModel.moveColumn(currentPositionOfRestorer, i);

            if (!columnNameToRestoreHere.equals("") && columnNameToRestoreHere.equals(colToSort)) {
                colToSortOnIndex = i;
                sortingOnNameFallback = false;
            }
            if (columnNameToRestoreHere.equals(DocumentField.NAME_FIELD.getName()) && colToSortOnIndex == -1) {
                colToSortOnIndex = i;
                sortingOnNameFallback = true;
            }

            int size = perf.getInt(tableKey + "." + columnNameToRestoreHere + ".size", 0);
            TableColumn column = columnModel.getColumn(i);

            if (columnThatWasUsedToAutoSize.length() > 0 && columnNameToRestoreHere.equals(columnThatWasUsedToAutoSize)) {
                columnToGrow = column;
            }
            if (size <= 0 || columnNameToRestoreHere.equals("") || columnNameToRestoreHere.equals(" ")) {
                size = column.getPreferredWidth();
            }
            if (column.getResizable()) {
                column.setWidth(size);
                column.setPreferredWidth(size);
            }
            totalColumnSize += size;
        }

        int prefMinWidth = table.getPreferredSize().width;

        // only grow to fill in the free space in the panel, never shrink
        if (columnToGrow != null) {
            Container tableParent = table.getParent();
            if (tableParent != null) {
                int scrollPaneWidth = tableParent.getWidth();
                if (scrollPaneWidth > 0 && scrollPaneWidth > prefMinWidth) {
                    int sizeDiff = scrollPaneWidth - prefMinWidth;
                    int colWidth = columnToGrow.getWidth();
                    columnToGrow.setWidth(colWidth + sizeDiff);
                    columnToGrow.setPreferredWidth(colWidth + sizeDiff);
                }
            }
        }

        //restore sort order
        if (comparatorChooser != null && colToSortOnIndex >= 0 && colToSortOnIndex < columnCount) {
            int colToSortOnModelIndex = table.convertColumnIndexToModel(colToSortOnIndex);
            boolean reverseSort;
            if (!sortingOnNameFallback) {
                reverseSort = isSortReversed(perf, tableKey);
            } else {
                reverseSort = false;
            }
            boolean isDifferentColumn = !(comparatorChooser.getSortingColumns().size() != 0
                    && ((Integer) comparatorChooser.getSortingColumns().get(0)).intValue() == colToSortOnModelIndex);
            boolean isDifferentOrder = comparatorChooser.isColumnReverse(colToSortOnModelIndex) != reverseSort;
            if ((isDifferentColumn || isDifferentOrder) && comparatorChooser.getComparatorsForColumn(colToSortOnModelIndex).size() > 0) {
                comparatorChooser.clearComparator();
                comparatorChooser.appendComparator(colToSortOnModelIndex, 0, reverseSort);
            }
        }
        return true;
    }


}
