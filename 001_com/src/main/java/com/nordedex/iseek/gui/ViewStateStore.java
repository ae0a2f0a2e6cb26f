/*
 * Saves a JTree's expansion and selection, and a JTable's column order, widths and sort, in
 * java.util.prefs.Preferences, and reads them back. A tree node is keyed by the display names on
 * its path from the root, joined with '/'. Its expanded flag is a boolean key in the Preferences
 * node named after its ancestors, and its descendants' flags sit in a child node of the same name.
 * Saving walks only expanded branches and clears stale subtrees, while restoring walks every node
 * in the model; the shared nestingDepth counter makes saves that arrive during a restore return
 * early. Table columns are ordered by double positions stored under prefix.position.name, which
 * leave gaps so columns can be slotted between others, with widths under prefix.name.size and the
 * sort under prefix.sort and prefix.sort-reversed.
 */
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

/**
 * Code for storing the tree and table column states (size, order, sort column)
 */
public class ViewStateStore {
    private static final boolean DEBUG = false;
    private static final Logger logger = Logger.getLogger(ViewStateStore.class.getName());

    /**
     * Joins the toString of each node from the root down with '/', turning any '/' inside a name
     * into '_' so that a name cannot split into extra Preferences levels; for example Root > Local
     * > A/B gives Root/Local/A_B. Path elements that are not DefaultMutableTreeNode are skipped.
     * The same string sets the key layout for expansion flags and is the value stored for the
     * selection.
     */
    static String nodePath(DefaultMutableTreeNode node) {
        Object[] objects = new TreePath(node.getPath()).getPath();
        StringBuilder results = new StringBuilder();
        for (Object obj : objects) {
            if (obj instanceof DefaultMutableTreeNode) {
                String name = "" + obj;
                name = name.replace("/", "_"); // no: / in prefs key names!
                if (results.length() > 0) {
                    results.append("/");
                }
                results.append(name);
            }
        }
        return results.toString();
    }

    /**
     * Everything before the last '/' names a Preferences node relative to root, and the final
     * segment is the key: Root/Local/A reads key A in node Root/Local. A path with no slash is
     * read straight from root. The default dv comes back when nothing is stored, which is how
     * callers supply a fallback expansion state.
     */
    private static boolean getBooleanAtPath(Preferences root, String path, boolean dv) {
        logger.fine(path + ";dv=" + dv);
        Preferences prefs = root;
        if (path.startsWith("/")) {  // keep the path relative to the given node
            path = path.substring(1);
        }
        int lastSlash = path.lastIndexOf('/');
        // lastSlash > 0 rules out both no slash (-1) and a leading slash, which was already
        // stripped.
        if (lastSlash > 0) {
            String subdir = path.substring(0, lastSlash);
            path = path.substring(lastSlash + 1);
            prefs = prefs.node(subdir);
        }
        return prefs.getBoolean(path, dv);
    }

    /**
     * Writes the flag of this node, and then of its expanded descendants, in the layout
     * getBooleanAtPath reads. Only nodes with children get a flag, and the children of a collapsed
     * node are not visited.
     */
    private static void saveNodeExpansion(JTree tree, Preferences root, DefaultMutableTreeNode node) {
        if (nestingDepth.get() > 0) {
            // Skip saving while a restore is in progress.
            return;
        }
        TreePath path = new TreePath(node.getPath());
        Preferences prefs = root;

        String nodePath = nodePath(node);
        if (nodePath.startsWith("/")) {  // keep the path relative to the given node
            nodePath = nodePath.substring(1);
        }
        int lastSlash = nodePath.lastIndexOf('/');
        if (lastSlash > 0) {
            String subdir = nodePath.substring(0, lastSlash);
            nodePath = nodePath.substring(lastSlash + 1);
            prefs = prefs.node(subdir);
        }

        // Root and 'Shared Databases' keep their stored subtree.
        if (!nodePath.equals("Root") && !nodePath.endsWith("Shared Databases")) {
            // For any other node, the Preferences child named after it, which holds its
            // descendants' flags, is dropped before the flag is rewritten. Because the children of
            // a collapsed node are not revisited, this clears their old flags instead of leaving
            // them to be restored later.
            try {
                // Remove any previously remembered state for this node.
                if (prefs.nodeExists(nodePath)) {
                    prefs.node(nodePath).removeNode();
                }
            } catch (BackingStoreException e) {
                // A backing-store failure becomes an unchecked RuntimeException unless
                // ProductName.ignoresBackingStoreErrors() allows carrying on, in which case the
                // flag is still written below.
                if (!ProductName.ignoresBackingStoreErrors()) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Leaves get no flag, so on restore they fall back to the caller's default.
        if (node.getChildCount() > 0) {
            boolean expanded = tree.isExpanded(path);
            prefs.putBoolean(nodePath, expanded);
            // The recursion passes root rather than prefs because each child resolves its own full
            // path.
            if (expanded) {
                @SuppressWarnings({"unchecked"})
                Enumeration children = node.children();
                while (children.hasMoreElements()) {
                    DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
                    saveNodeExpansion(tree, root, child);
                }
            }
        }
    }


    /**
     * Expansion is saved first, then selection, both into the same prefs node.
     */
    public static void saveTreeState(JTree tree, Preferences prefs) {
        saveExpansionState(tree, prefs);
        saveSelection(tree, prefs);
    }

    /**
     * We write out the entire tree state
     *
     * @param tree  the JTree
     * @param prefs which is expected to be already configured to the appropriate root.
     *              Sub-nodes will be generated according to the expansion state.
     */
    public static void saveExpansionState(JTree tree, Preferences prefs) {
        // The model root, and every node reached from it, must be a DefaultMutableTreeNode or the
        // casts throw ClassCastException.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getModel().getRoot();
        saveNodeExpansion(tree, prefs, node);
    }

    /**
     * Stores the selected node's path under .selected. JTree.getSelectionPath gives only the first
     * selected path, so a multiple selection is reduced to one node. With no selection the
     * previously stored value is kept, not cleared.
     */
    public static void saveSelection(JTree tree, Preferences prefs) {
        String path = "";
        TreePath treePath = tree.getSelectionPath();
        if (treePath != null) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();
            path = nodePath(selectedNode);
        }
        if (!path.equals("")) {
            prefs.put(".selected", path);
        }
    }
    /**
     * Starting from the root of the supplied tree, restore the expansion and selection state
     * of every node which is currently in the tree.
     *
     * @param tree  the JTree
     * @param exceptions nodes that are expanded when no expansion state was stored for them
     */
    public static void restoreExpansion(JTree tree, Preferences prefs, DefaultMutableTreeNode exclusion, Set<DefaultMutableTreeNode> exceptions) {
        // Every node is restored with expansion allowed. Only exclusion may pick row 0 when
        // nothing is selected or stored, and membership in exceptions becomes a node's default
        // expanded state when no flag is stored for it.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getModel().getRoot();
        restoreNodesRecursively(tree, prefs, node, exclusion, exceptions);
    }

    /**
     * The walk is pre-order, so a node is expanded before its children are visited, and a child's
     * row already exists when its selection is applied.
     */
    private static void restoreNodesRecursively(JTree tree, Preferences prefs, DefaultMutableTreeNode node, DefaultMutableTreeNode exclusion, Set<DefaultMutableTreeNode> exceptions) {
        restoreNode(tree, prefs, node, true, node == exclusion, exceptions.contains(node));
        TreeModel model = tree.getModel();
        for (int i=0; i<model.getChildCount(node); i++) {
            DefaultMutableTreeNode iChild = (DefaultMutableTreeNode)model.getChild(node, i);
            restoreNodesRecursively(tree, prefs, iChild, exclusion, exceptions);
        }
    }

    /**
     * Counts restoreNode calls in progress. saveNodeExpansion writes nothing while the count is
     * above zero; each restoreNode body raises it at the start and lowers it at the end.
     */
    private static AtomicInteger nestingDepth = new AtomicInteger();

    /**
     * With allowExpansion, the stored flag decides expansion, or nodeWasExpanded when no flag is
     * stored, and the root is always expanded.
     */
    public static void restoreNode (JTree tree, Preferences prefs, DefaultMutableTreeNode node, boolean allowExpansion, boolean selectIfNone, boolean nodeWasExpanded) {
        nestingDepth.incrementAndGet();
        TreePath treePath = new TreePath(node.getPath());
        String path = nodePath(node);

        if (allowExpansion) {
            boolean expandedState = getBooleanAtPath(prefs, path, nodeWasExpanded);
            if (expandedState || node.isRoot()) {
                tree.expandPath(treePath);
            }
        }
        String selection = prefs.get(".selected", "");
        // The node is selected when its path equals the stored .selected path; restoreExpansion
        // visits every node, so the stored node is found wherever it is in the model.
        if (path.equals(selection)) {
            int row = tree.getRowForPath(treePath);
            tree.setSelectionInterval(row, row);
        }

        // Row 0 is picked only if the tree has no selection and no selection was ever stored.
        if (selectIfNone) {
            if (tree.getSelectionCount() == 0 && selection.equals("")) {
                tree.setSelectionInterval(0, 0);
            }
        }
        nestingDepth.decrementAndGet();
    }

    /**
     * Store column positions and widths.
     * @param prefix used to keep separate sets of data
     */
    public static boolean saveTableLayout(Preferences prefs, String prefix, JTable table, TableComparatorChooser chooser, String currentlyHiddingColumnName) {
        // Writes the sort, each column's width and the column order under keys built from prefix,
        // and always returns true. Widths are keyed by column name rather than index, so a width
        // follows its column when the column is moved.
        Utils.assertEventDispatchThread();
        TableColumnModel columnModel = table.getColumnModel();
        int columnCount = columnModel.getColumnCount();

        // An empty table stores nothing at all, not even the sort.
        if (columnCount <= 0) return true;
        Container parent = table.getParent();
        // The hidden column's width is skipped only when the table's preferred width equals the
        // parent's width. With parent 800 and table 800 it is skipped; with parent 800 and table
        // 650 it is saved like any other.
        if (parent != null) {
            int tableWidth = table.getPreferredSize().width;
            int frameWidth = parent.getWidth();
            if (frameWidth != tableWidth) {
                 // The table doesn't match its parent's width; don't skip the hidden column's width
                currentlyHiddingColumnName = "";
            }
        }

        // Only the primary sort is kept: the first sorting column's model index is turned into the
        // model's column name, which is written along with its reverse flag. With no active sort,
        // the previously stored sort keys stay.
        if (chooser != null) {
          List sorting = chooser.getSortingColumns();
          if (sorting.size() > 0) {
            int sortColumn = (Integer)sorting.get(0);
            String columnName = table.getModel().getColumnName(sortColumn);
            boolean reverse = chooser.isColumnReverse(sortColumn);
            setSortColumn(prefs, prefix, columnName);
            setSortReversed(prefs, prefix, reverse);
          }
        }

        List<String> columnOrderAsStored = new ArrayList<String>();
        for (int i=0; i<columnCount; i++) {
            TableColumn column = columnModel.getColumn(i);
            String name = table.getColumnName(i);
            columnOrderAsStored.add(name);
            boolean storeColumnVisibilityWidth = true;
            // An empty name never matches, so clearing currentlyHiddingColumnName above turns this
            // skip off.
            if (name.length() > 0 && name.equals(currentlyHiddingColumnName)) {
                 storeColumnVisibilityWidth = false;
            }
            int width = column.getWidth();
            String base = prefix + "." + name;
            if (storeColumnVisibilityWidth) {
                prefs.putInt(base+".size", width);
            }
        }
        // The view order goes to saveColumnOrder, which rewrites only the positions that no longer
        // fit the stored order.
        saveColumnOrder(prefs, prefix, columnOrderAsStored.toArray(new String[columnOrderAsStored.size()]));
        return true;
    }

    /**
     * Gives each new column a position just after anchor, 0.001 apart in argument order: with
     * anchor at 3.0, X and Y get 3.001 and 3.002. Positions the new columns already had are
     * overwritten. Nothing is written when anchor has no stored position.
     */
    public static void insertColumnsAfter(Preferences prefs, String prefix, String anchor, String ... newColumns) {
        String posKey = prefix + ".position.";
        double anchorPos = prefs.getDouble(posKey + anchor, Double.NaN);
        if (!Double.isNaN(anchorPos)) {
            for (String col : newColumns) {
                anchorPos = anchorPos + 1.0E-3;
                prefs.putDouble(posKey + col, anchorPos);
            }
        }
    }

    /** We want to store column order ONLY for those that we're storing. E.g. if we're storing the order
     *  for two columns in a table of 5, we should only store their new positions and record those "position gaps"
     * (i.e. 1.5, 1.501, 1.502) between the columns.
     */
    public static void saveColumnOrder(Preferences prefs, String prefix, String[] columnOrderAsStored) {
        // Merges the given order with stored positions without renumbering them. Stored entries
        // are walked in ascending position alongside the given order, and a column keeps its
        // position when it is the next stored entry expected. Any other column, whether
        // unpositioned or out of place, gets a new position: halfway between the previous position
        // and the next expected stored one, or previous + 1 once the stored entries run out.
        String posKey = prefix + ".position.";
        List<PositionEntry> positions = new ArrayList<PositionEntry>();
        double maxStoredPosition = 0.0;
        for (String columnName : columnOrderAsStored) {
            double position = prefs.getDouble(posKey + columnName, Double.NaN);
            if (!Double.isNaN(position)) {
                positions.add(new PositionEntry(columnName, position));
                // Math.min keeps the smaller of 0.0 and the lowest stored position, so
                // nextPosition below starts 1 under every stored position.
                maxStoredPosition = Math.min(maxStoredPosition, position);
            }
        }

        // The merge below relies on ascending order, as PositionEntry.compareTo defines it.
        positions = CollectionUtilities.sortedCopy(positions);

        double nextPosition = maxStoredPosition - 1.0;
        Iterator<PositionEntry> itPosition = positions.iterator();
        PositionEntry currentPosition = null;
        if (itPosition.hasNext()) {
            currentPosition = itPosition.next();
        }
        // Example: stored A=0, B=1, C=2 and order B, A, C. nextPosition starts at -1. B is not the
        // expected A, so B = (-1+0)/2 = -0.5. A matches and keeps 0. C is not the expected B, so C
        // = (0+1)/2 = 0.5. Reading these back gives B, A, C, and only B and C were written.
        for (String name : columnOrderAsStored) {
            if (currentPosition != null && name.equals(currentPosition.name)) {
                nextPosition = currentPosition.position;
                if (itPosition.hasNext()) {
                    currentPosition = itPosition.next();
                }
                else {
                    currentPosition = null;
                }
            }
            else {
                // While a stored entry lies ahead, the new position stays below it by bisecting
                // the remaining gap.
                if (currentPosition != null) {
                    nextPosition = (nextPosition + currentPosition.position) / 2.0;
                }
                else {
                    nextPosition = nextPosition + 1.0;
                }
                prefs.putDouble(posKey + name, nextPosition);
            }
        }
    }

    /**
     * Pairs a column name with its stored position and orders by position alone through
     * Double.compare, so equal positions compare as equal whatever the names. compareTo assumes
     * the other object is also a PositionEntry.
     */
    private static class PositionEntry implements Comparable {
        public PositionEntry(String name, double position) {
            this.name = name;
            this.position = position;
        }

        public int compareByPosition(PositionEntry other) {
           return Double.compare(this.position, other.position);
        }

        public int compareTo(Object obj) {
            return compareByPosition((PositionEntry)obj);
        }

        String name;
        double position;
    }


    /**
     * Returns the given names reordered: first the columns positioned below UNKNOWN_POSITION in
     * ascending order, then the columns with no position in their given order, then those at
     * UNKNOWN_POSITION or above in ascending order. The result has exactly the input's length.
     * Example: Name, Size, Date, Extra with Date=0, Name=1, Extra=9999999 and Size unset gives
     * Date, Name, Size, Extra.
     */
    public static String[] loadColumnOrder(Preferences prefs, String prefix, String[] defaultColumnOrder) {
        String posKey = prefix + ".position.";

        List<PositionEntry> itemsNotHidden = new ArrayList<PositionEntry>();
        List<String> itemsThatHaveNoPosition = new ArrayList<String>();
        List<String> resultsList = new ArrayList<String>();
        double maxStoredPosition = 0.0;

        for (String columnName : defaultColumnOrder) {
            double position = prefs.getDouble(posKey + columnName, Double.NaN);
            if (!Double.isNaN(position)) {
                itemsNotHidden.add(new PositionEntry(columnName, position));
                maxStoredPosition = Math.max(maxStoredPosition, position);
            }
            else {
                itemsThatHaveNoPosition.add(columnName);
            }
        }
        // Collections.sort is stable, so columns that share a position keep their given order.
        Collections.sort(itemsNotHidden);
        for (PositionEntry entry : itemsNotHidden) {
            if (entry.position < UNKNOWN_POSITION) {
                resultsList.add(entry.name);
            }
        }

        // Columns without a stored position go before those at UNKNOWN_POSITION or above
        for (String columnName : itemsThatHaveNoPosition) {
            resultsList.add(columnName);
        }
        for (PositionEntry entry : itemsNotHidden) {
            if (entry.position >= UNKNOWN_POSITION) {
                resultsList.add(entry.name);
            }
        }
        return resultsList.toArray(new String[resultsList.size()]);
    }



    /**
     * Positions at or above this value come from saveColumnPositions for unpositioned columns, and
     * loadColumnOrder places them after columns that have no position.
     */
    private static final int UNKNOWN_POSITION = 9999999;

    /**
     * Besides the sort column and direction, gives the sort column position -1, ahead of any
     * column at 0 or above. putInt stores -1 as text that getDouble later reads as -1.0.
     */
    public static void setSortState(Preferences prefs, String prefix, String column, boolean reverse) {
        setSortColumn(prefs, prefix, column);
        prefs.putInt(prefix+".position."+column, -1);
        setSortReversed(prefs, prefix, reverse);
    }

    /**
     * getDouble returns the NaN default both for a missing key and for a value that is not a
     * number, so either case is overwritten; a stored number is left alone.
     */
    private static void setPositionIfAbsent(Preferences prefs, String path, double position) {
        double oldPos = prefs.getDouble(path, Double.NaN);
        if (Double.isNaN(oldPos)) {
            prefs.putDouble(path, position);
        }
    }

    /**
     *
     * @param prefs
     * @param prefix
     * @param positionedColumns (sorted set of column names without empty string)
     */
    public static void saveColumnPositions(Preferences prefs, String prefix, String[] positionedColumns, String[] unpositionedColumns) {
        // Seeds positions only for columns that have none: positioned columns get their index (0,
        // 1, 2, ...) and the rest get UNKNOWN_POSITION + index, which sorts them after every
        // positioned column while keeping their array order. Calling this again never moves a
        // column that already has a position.
        String base = prefix + ".position.";
        for (int i=0; i<positionedColumns.length; i++) {
            String key = base + positionedColumns[i];
            setPositionIfAbsent(prefs, key, i);
        }
        for(int i=0; i<unpositionedColumns.length; i++) {
            String key = base + unpositionedColumns[i];
            setPositionIfAbsent(prefs, key, UNKNOWN_POSITION + i);
        }
    }

    /**
     * Falls back to Name when no sort column is stored; loadTableLayout compares this value with
     * the column names.
     */
    public static String getSortColumn(Preferences prefs, String prefix) {
        return prefs.get(prefix+".sort", "Name");
    }

    public static boolean isSortReversed(Preferences prefs, String prefix) {
        return prefs.getBoolean(prefix+".sort-reversed", false);
    }

    public static void setSortReversed(Preferences prefs, String prefix, boolean reversed) {
        prefs.putBoolean(prefix+".sort-reversed", reversed);
    }

    public static void setSortColumn(Preferences prefs, String prefix, String column) {
        prefs.put(prefix+".sort", column);
    }

    /** Restore saved column positions, order, and widths.
     */
    public static boolean loadTableLayout(Preferences prefs, String prefix, JTable table, TableComparatorChooser chooser, String currentlyHiddingColumnName) {
        // Reorders the view columns with loadColumnOrder, applies stored widths, widens the hidden
        // column to fill spare parent width and reapplies the stored sort. Always returns true.
        Utils.assertEventDispatchThread();

        TableColumnModel columnModel = table.getColumnModel();
        int colCount = columnModel.getColumnCount();
        TableColumn hiddenColumn = null;
        int cumulativeColWidth = 0;
        int adjustPreferredWidth = -1;
        String sortColumnName = getSortColumn(prefs, prefix);
        boolean forceSortDirection = false;
        List<String> unorderedColumnNames = new ArrayList<String>();
        for (int i=0; i<colCount; i++) {
            unorderedColumnNames.add(table.getColumnName(i));
        }

        // Names are taken in the current view order, so columns with no stored position keep their
        // present relative order.
        String[] orderedColumnNames = loadColumnOrder(prefs, prefix, unorderedColumnNames
                .toArray(new String[unorderedColumnNames.size()]));

        for (int i=0; i<colCount; i++) {
            String columnName = orderedColumnNames[i];

            // Find the original index for this column
            int originalIndex = -1;
            // Columns before i are already in place, so the search starts at i. The loop does not
            // break, so with duplicate names the last match is the one moved.
            for (int j=i; j<colCount; j++) {
                String originalName = table.getColumnName(j);
                if (originalName.equals(columnName)) {
                    originalIndex = j;
                }
            }
            columnModel.moveColumn(originalIndex, i);
            // adjustPreferredWidth holds the view index of the column to sort by. A non-empty name
            // matching the stored sort column always takes it, with the stored direction. The
            // column named like DocumentField.NAME_FIELD takes it, forced ascending, only while no
            // sort column has been found, so a later match of the stored sort column still
            // overrides it.
            if (!columnName.equals("")) {
                if (columnName.equals(sortColumnName)) {
                    adjustPreferredWidth = i;
                    forceSortDirection = false;
                }
            }
            if (columnName.equals(DocumentField.NAME_FIELD.getName())) {
                if (adjustPreferredWidth == -1) {
                    adjustPreferredWidth = i;
                    forceSortDirection = true;
                }
            }
            int size = prefs.getInt(prefix+"."+columnName+".size", 0);
            TableColumn column = columnModel.getColumn(i);
            if (currentlyHiddingColumnName.length() > 0) {
                if (columnName.equals(currentlyHiddingColumnName)) {
                    hiddenColumn = column;
                }
            }
            // A missing or non-positive stored width, or a blank or single-space name, keeps the
            // column's preferred width.
            if (size <= 0 || columnName.equals("") || columnName.equals(" ")) {
                size = column.getPreferredWidth();
            }

            // Non-resizable columns keep their current width.
            if (column.getResizable()) {
                column.setWidth(size);
                column.setPreferredWidth(size);
            }
            cumulativeColWidth += size;
        }
        // Measured after the widths above are applied, so the adjustment uses the restored layout.
        int tableWidth = table.getPreferredSize().width;

        if (hiddenColumn != null) {
            Container parent = table.getParent();
            if (parent != null) {
                int frameWidth = parent.getWidth();
                // Example: parent 800 wide, table 650 and hidden column 100 give the hidden column
                // 250. Nothing changes when the parent is no wider than the table or has no width
                // yet.
                if (frameWidth > 0 && frameWidth > tableWidth) {
                    // Widen the hidden column so the table fills its parent.
                    int adjustment = frameWidth - tableWidth;
                    int hiddenWidth = hiddenColumn.getWidth();
                    hiddenColumn.setWidth( hiddenWidth + adjustment );
                    hiddenColumn.setPreferredWidth( hiddenWidth + adjustment );
                }
            }
        }
        if (chooser != null) {
            if (adjustPreferredWidth >= 0 && adjustPreferredWidth < colCount) {
                // Re-apply the stored sort if it differs from the current one.
                int modelIndex = table.convertColumnIndexToModel(adjustPreferredWidth);


                // The chooser works in model indexes, hence modelIndex. The Name-field fallback
                // always sorts ascending; a stored sort column uses the stored direction.
                boolean reverse = forceSortDirection? false : isSortReversed(prefs, prefix);
                boolean recreateSort1= (chooser.getSortingColumns().size() == 0 || ((Integer) (chooser.getSortingColumns().get(0))).intValue() != modelIndex);
                boolean recreateSort2 = (chooser.isColumnReverse(modelIndex) != reverse);
                if (recreateSort1 || recreateSort2) {
                    // The sort is rebuilt only if the column has comparators. Clearing and then
                    // appending comparator 0 makes this column the sole sort column, in the
                    // required direction.
                    if (chooser.getComparatorsForColumn(modelIndex).size() > 0) {
                        chooser.clearComparator();
                        chooser.appendComparator(modelIndex, 0, reverse);
                    }
                }
            }
        }

        return true;
    }


}
