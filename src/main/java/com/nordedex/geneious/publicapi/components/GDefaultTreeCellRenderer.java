package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The program's tree cell renderer: a {@link DefaultTreeCellRenderer} with the program's text colour and a
 * transparent background where nothing is selected. Subclasses set up each cell in
 * {@link #_getTreeCellRendererComponent}; the node things are being dragged over is drawn as selected.
 */
public class GDefaultTreeCellRenderer extends DefaultTreeCellRenderer {

    private DefaultMutableTreeNode dropTargetNode = null;

    public GDefaultTreeCellRenderer() {
        super();
        setTextNonSelectionColor(UI.General.getTextColor());
        setBackgroundNonSelectionColor(null);
    }

    /**
     * @param node the node a drag is over, drawn highlighted, or null when there is no drag over the tree
     */
    public void setDropTargetNode(DefaultMutableTreeNode node) {
        dropTargetNode = node;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        boolean highlighted = sel || (dropTargetNode != null && value == dropTargetNode);
        super.getTreeCellRendererComponent(tree, value, highlighted, expanded, leaf, row, hasFocus);
        _getTreeCellRendererComponent(tree, value, highlighted, expanded, leaf, row, hasFocus);
        return this;
    }

    /**
     * Sets up this renderer for a cell, after the default set-up (text from the value, default icons). Here it
     * keeps the default set-up, so it does nothing; subclasses override it.
     */
    protected void _getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                 boolean leaf, int row, boolean hasFocus) {
        // the default set-up is all a plain tree needs
    }
}
