package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.laf.UI;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The program's tree cell renderer: a {@link DefaultTreeCellRenderer} with the program's text colour and a
 * transparent background where nothing is selected.
 */
public class GDefaultTreeCellRenderer extends DefaultTreeCellRenderer {

    public GDefaultTreeCellRenderer() {
        super();
        setTextNonSelectionColor(UI.General.getTextColor());
        setBackgroundNonSelectionColor(null);
    }
}
