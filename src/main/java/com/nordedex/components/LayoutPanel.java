package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.Box;

/**
 * A panel that lines its components up in one row or one column, in the order they are added, with the standard
 * gap between them.
 */
public abstract class LayoutPanel extends GPanel {

    private final boolean leadingAligned;
    private final boolean fill;
    private final Component filler = Box.createGlue();
    private int count = 0;

    /**
     * @param leadingAligned true to pack the components against the left (row) or top (column); false to centre them
     * @param fill           true to stretch each component across the panel (to its height in a row, its width in
     *                       a column)
     */
    protected LayoutPanel(boolean leadingAligned, boolean fill) {
        super(new GridBagLayout());
        this.leadingAligned = leadingAligned;
        this.fill = fill;
    }

    /**
     * @return true to line the components up in a row, false for a column
     */
    protected abstract boolean isHorizontal();

    /**
     * Adds a component after those added before.
     */
    public void addComponent(Component component) {
        boolean horizontal = isHorizontal();
        int gap = count == 0 ? 0 : LookAndFeelUtilities.getStandardGap();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = horizontal ? count : 0;
        constraints.gridy = horizontal ? 0 : count;
        constraints.insets = horizontal ? new Insets(0, gap, 0, 0) : new Insets(gap, 0, 0, 0);
        if (horizontal) {
            constraints.fill = fill ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE;
            constraints.weighty = fill ? 1 : 0;
            constraints.anchor = leadingAligned ? GridBagConstraints.LINE_START : GridBagConstraints.CENTER;
        } else {
            constraints.fill = fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
            constraints.weightx = 1;
            constraints.anchor = leadingAligned ? GridBagConstraints.LINE_START : GridBagConstraints.CENTER;
        }
        add(component, constraints);
        count++;
        if (leadingAligned) {
            // glue after the last component takes the spare room, keeping the components at the start
            remove(filler);
            GridBagConstraints fillerConstraints = new GridBagConstraints();
            fillerConstraints.gridx = horizontal ? count : 0;
            fillerConstraints.gridy = horizontal ? 0 : count;
            fillerConstraints.weightx = horizontal ? 1 : 0;
            fillerConstraints.weighty = horizontal ? 0 : 1;
            add(filler, fillerConstraints);
        }
        revalidate();
    }
}
