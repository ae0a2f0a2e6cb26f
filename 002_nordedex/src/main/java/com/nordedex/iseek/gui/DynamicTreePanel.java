/*
 * Swing panel base class that shows a JTree over its own root node and model, inside a scroll pane
 * that only scrolls vertically. It keeps each parent's children in the order set by the subclass's
 * compareNodes. addObject binary-searches the insertion point and inserts through the model so the
 * view updates; removal also goes through the model. Each selection change passes through an inner
 * selection model, which first asks every registered AllowSelectionListener and drops the change
 * if any of them refuses. The panel and that model share the listener list.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.MatteBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

@SuppressWarnings("serial")
public abstract class DynamicTreePanel extends JPanel {
    protected final DefaultMutableTreeNode rootNode;
    protected final DefaultTreeModel treeModel;
    protected final JTree tree;
    protected final BorderlessScrollPane scrollPane;

    private static Image labelBackground = IconUtilities.getImage("expanderBar.png");

    public DynamicTreePanel(Object rootUserObject) {
        this(new JTree(), rootUserObject);
    }

    /**
     * Inner class, so it reads the enclosing panel's listener list on every call before delegating
     * to the default behaviour.
     */
    private class SelectionModel extends DefaultTreeSelectionModel {

        @Override
        public void addSelectionPaths(TreePath[] paths) {
            // The first listener that returns false vetoes the whole addition: later listeners are
            // not asked and the selection stays unchanged.
            for (AllowSelectionListener listener : allowSelectionToChangeListeners) {
                if (!listener.allowAddSelections(paths)) {
                    return;
                }

            }
            super.addSelectionPaths(paths);
        }

        @Override
        public void setSelectionPaths(TreePath[] paths) {
            //ignore re-selecting the same single path
            if ((getSelectionPaths() == null || getSelectionPaths().length <= 1) && (paths == null || paths.length <= 1)) {
                TreePath currentSelection = getSelectionPath();
                TreePath pathToBe = paths != null && paths.length >= 1 ? paths[0] : null;
                if (currentSelection == pathToBe)
                    return;
                if (currentSelection != null && currentSelection.equals(pathToBe))
                    return;
            }
            for (AllowSelectionListener listener : allowSelectionToChangeListeners) {
                if (!listener.allowSetSelectionPaths(paths)) {
                    return;
                }

            }
            super.setSelectionPaths(paths);
        }
    }

    public interface AllowSelectionListener {
        boolean allowSetSelectionPaths(TreePath[] paths);

        boolean allowAddSelections(TreePath[] paths);
    }

    /**
     * Iterated by SelectionModel on both addSelectionPaths and setSelectionPaths, in insertion
     * order.
     */
    List<AllowSelectionListener> allowSelectionToChangeListeners = new ArrayList<AllowSelectionListener>();

    public void addAllowSelectionToChangeListener(AllowSelectionListener listener) {
        allowSelectionToChangeListeners.add(listener);
    }

    /**
     * Replaces the given tree's model and selection model, so any that were set on it beforehand
     * are discarded.
     */
    public DynamicTreePanel(JTree userTree, Object rootUserObject) {
        rootNode = new DefaultMutableTreeNode(rootUserObject);
        treeModel = new DefaultTreeModel(rootNode);
        tree = userTree;
        tree.setModel(treeModel);
        tree.setEditable(false);
        tree.setSelectionModel(new SelectionModel());
        // Must follow setSelectionModel, because the new SelectionModel starts in its own default
        // mode.
        tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setShowsRootHandles(true);

        setLayout(new BorderLayout());
        // Horizontal scrolling is never shown, so rows wider than the viewport are cut off.
        scrollPane = new BorderlessScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        final Color background = tree.getBackground();

        JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
        // Adds 2-pixel side borders in the tree's background colour. A preferred height of 0
        // leaves the height to the BorderLayout.
        verticalScrollBar.setBorder(new MatteBorder(0, 2, 0, 2, background));
        verticalScrollBar.setPreferredSize(new Dimension(verticalScrollBar.getPreferredSize().width + 2, 0));


        // Dividing each channel by 1.01 darkens it slightly, for example 255 becomes 252 after
        // truncation.
        verticalScrollBar.setBackground(new Color((int) (background.getRed() / 1.01), (int) (background.getGreen() / 1.01), (int) (background.getBlue() / 1.01)));
        add(scrollPane, BorderLayout.CENTER);


    }

    public void clear() {
        rootNode.removeAllChildren();
        // removeAllChildren does not notify the model's listeners, so reload is needed or the
        // JTree keeps showing the old rows.
        treeModel.reload();
    }

    /**
     * Remove the currently selected node.
     */
    public void removeCurrentNode() {
        TreePath currentSelection = tree.getSelectionPath();
        if (currentSelection != null) {
            // The cast relies on every node being a DefaultMutableTreeNode, as the nodes addObject
            // creates are.
            DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) (currentSelection.getLastPathComponent());
            removeNode(currentNode);
        }
    }

    public void removeNode(DefaultMutableTreeNode currentNode) {
        if (currentNode == null) {
            return;
        }
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) (currentNode.getParent());

        // The root has no parent, so it is never removed. removeNodeFromParent fires the removal
        // event that updates the view.
        if (parent != null) {
            treeModel.removeNodeFromParent(currentNode);
        }

    }

    /**
     * Add object under the given parent node, or under the root node if parent is null.
     */
    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent,
                                            Object child) {
        return addObject(parent, child, false);
    }

    /**
     * A negative result places a before b. A new node that ties with an existing one goes after
     * it, since a result of zero moves the search right.
     */
    abstract int compareNodes(TreeNode a, TreeNode b);

    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent,
                                            Object child,
                                            boolean shouldBeVisible) {
        DefaultMutableTreeNode childNode =
                new DefaultMutableTreeNode(child);

        if (parent == null) {
            parent = rootNode;
        }

        //binary search for the sorted insertion point
        int childNodeCount = parent.getChildCount();
        int start = 0;
        int end = childNodeCount;//exclusive
        for (int middle; start < end; ) {
            middle = (start + end) / 2;
            final DefaultMutableTreeNode middleNode = (DefaultMutableTreeNode) parent.getChildAt(middle);
            if (middleNode.getUserObject() == child) {
                Logs.info("Ignoring duplicate add of child service " + middleNode.getUserObject() + " to " + parent.getUserObject());
                return null;
            }
            if (compareNodes(childNode, middleNode) < 0) {
                // The range is half-open, so middle itself stays a possible insertion point.
                end = middle;//note not end-1
            } else {
                start = middle + 1;
            }

        }
        Logs.fine("inserting node " + child + " : at " + start + " under " + parent.getUserObject());
        treeModel.insertNodeInto(childNode, parent, start);


        if (shouldBeVisible) {
            // scrollPathToVisible also expands the new node's collapsed ancestors.
            tree.scrollPathToVisible(new TreePath(childNode.getPath()));
        }
        // Null is returned only for an identity duplicate found during the search.
        return childNode;
    }


}
