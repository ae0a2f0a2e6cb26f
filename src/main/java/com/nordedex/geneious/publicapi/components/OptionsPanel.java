package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.laf.UI;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * A form laid out in rows: a label in the left column with its component in the right column, a component
 * spanning both columns, gaps, dividers and bordered groups of rows.
 */
public class OptionsPanel extends GPanel {

    /**
     * A border of a thin line with rounded corners and a title in the top line, to frame a group of components.
     */
    public static class RoundedLineBorder extends TitledBorder {
        private final boolean padded;

        /**
         * @param title  the title in the top line
         * @param padded true to leave the standard padding between the line and what it frames
         */
        public RoundedLineBorder(String title, boolean padded) {
            super(new LineBorder(UI.General.getBorderLightColor(), 1, true), title);
            this.padded = padded;
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            Insets result = super.getBorderInsets(c, insets);
            if (padded) {
                int padding = LookAndFeelUtilities.getPadding();
                result.left += padding;
                result.right += padding;
                result.bottom += padding;
            }
            return result;
        }
    }

    private int row = 0;
    private int rowTop;
    private int rowBottom;
    /** The bordered group rows are added to, or null while rows go straight into this panel. */
    private OptionsPanel group = null;

    /**
     * A transparent panel with padding around it.
     */
    public OptionsPanel() {
        this(true, false);
    }

    /**
     * @param addBorder true to leave padding around the rows
     * @param opaque    true to paint the panel's background, false to let the container's show through
     */
    public OptionsPanel(boolean addBorder, boolean opaque) {
        super(new GridBagLayout());
        int gap = LookAndFeelUtilities.getStandardGap();
        rowTop = gap;
        rowBottom = gap;
        if (addBorder) {
            int padding = LookAndFeelUtilities.getPadding();
            setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
        }
        setOpaque(opaque);
    }

    /**
     * Sets the space above and below each row added from now on.
     *
     * @param top    pixels above a row
     * @param bottom pixels below a row
     */
    public void setVerticalSpacing(int top, int bottom) {
        rowTop = top;
        rowBottom = bottom;
        if (group != null) {
            group.setVerticalSpacing(top, bottom);
        }
    }

    private GridBagConstraints constraints(int column) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = column;
        constraints.gridy = row;
        int gap = LookAndFeelUtilities.getStandardGap();
        constraints.insets = new Insets(rowTop, column == 0 ? 0 : gap, rowBottom, 0);
        constraints.anchor = GridBagConstraints.WEST;
        return constraints;
    }

    /**
     * Adds a label in the left column and a component in the right column.
     *
     * @param fill true to stretch the component across the right column
     */
    public void addComponentWithLabel(String label, JComponent component, boolean fill) {
        addTwoComponents(new GLabel(label), component, false, fill);
    }

    /**
     * Adds a component in the right column, below the component of the row above.
     *
     * @param fill true to stretch the component across the right column
     */
    public void addComponent(JComponent component, boolean fill) {
        if (group != null) {
            group.addComponent(component, fill);
            return;
        }
        GridBagConstraints constraints = constraints(1);
        constraints.weightx = 1;
        constraints.fill = fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        add(component, constraints);
        row++;
    }

    /**
     * Adds a component in each column of a row.
     *
     * @param fillLeft  true to stretch the left component across its column
     * @param fillRight true to stretch the right component across its column
     */
    public void addTwoComponents(JComponent left, JComponent right, boolean fillLeft, boolean fillRight) {
        if (group != null) {
            group.addTwoComponents(left, right, fillLeft, fillRight);
            return;
        }
        GridBagConstraints leftConstraints = constraints(0);
        leftConstraints.fill = fillLeft ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        leftConstraints.anchor = fillLeft ? GridBagConstraints.WEST : GridBagConstraints.EAST;
        add(left, leftConstraints);
        GridBagConstraints rightConstraints = constraints(1);
        rightConstraints.weightx = 1;
        rightConstraints.fill = fillRight ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        add(right, rightConstraints);
        row++;
    }

    /**
     * Adds a component across both columns, stretched to the panel's width.
     */
    public void addSpanningComponent(JComponent component) {
        addSpanningComponent(component, true, GridBagConstraints.WEST);
    }

    /**
     * Adds a component across both columns.
     *
     * @param fill   true to stretch it to the panel's width
     * @param anchor where it sits in its row when not stretched ({@link GridBagConstraints} anchor)
     */
    public void addSpanningComponent(JComponent component, boolean fill, int anchor) {
        addSpanningComponent(component, fill, anchor, 0);
    }

    /**
     * Adds a component across both columns.
     *
     * @param fill    true to stretch it to the panel's width (and, when it has a vertical weight, height)
     * @param anchor  where it sits in its row when not stretched ({@link GridBagConstraints} anchor)
     * @param weightY share of extra height the row takes
     */
    public void addSpanningComponent(JComponent component, boolean fill, int anchor, double weightY) {
        if (group != null) {
            group.addSpanningComponent(component, fill, anchor, weightY);
            return;
        }
        GridBagConstraints constraints = constraints(0);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        constraints.weighty = weightY;
        constraints.anchor = anchor;
        if (fill) {
            constraints.fill = weightY > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        }
        add(component, constraints);
        row++;
    }

    /**
     * Adds an empty row as high as the standard padding.
     */
    public void addGap() {
        GPanel gap = new GPanel();
        int height = LookAndFeelUtilities.getPadding();
        gap.setPreferredSize(new java.awt.Dimension(0, height));
        addSpanningComponent(gap, false, GridBagConstraints.WEST, 0);
    }

    /**
     * Adds an empty row that takes a share of the panel's extra height.
     *
     * @param weightY the share
     */
    public void addWeightedGap(double weightY) {
        GPanel gap = new GPanel();
        gap.setPreferredSize(new java.awt.Dimension(0, 0));
        addSpanningComponent(gap, true, GridBagConstraints.WEST, weightY);
    }

    /**
     * Adds a row with a label followed by a line across the rest of the panel, heading the rows below it.
     */
    public void addDividerWithLabel(String label) {
        GPanel divider = new GPanel(new BorderLayout(LookAndFeelUtilities.getStandardGap(), 0));
        GLabel title = new GLabel(label);
        title.setFont(title.getFont().deriveFont(java.awt.Font.BOLD));
        divider.add(title, BorderLayout.WEST);
        JSeparator line = new JSeparator();
        GPanel lineHolder = new GPanel(new GridBagLayout());
        GridBagConstraints lineConstraints = new GridBagConstraints();
        lineConstraints.weightx = 1;
        lineConstraints.fill = GridBagConstraints.HORIZONTAL;
        lineHolder.add(line, lineConstraints);
        divider.add(lineHolder, BorderLayout.CENTER);
        addSpanningComponent(divider, true, GridBagConstraints.WEST, 0);
    }

    /**
     * Starts a group: rows added until {@link #endBorderedGroup()} go into a box with a titled border.
     *
     * @param title         title on the border
     * @param takeExtraSpace true for the group to take the panel's extra height
     */
    public void beginBorderedGroup(String title, boolean takeExtraSpace) {
        if (group != null) {
            group.beginBorderedGroup(title, takeExtraSpace);
            return;
        }
        OptionsPanel newGroup = new OptionsPanel(false, false);
        newGroup.setVerticalSpacing(rowTop, rowBottom);
        int padding = LookAndFeelUtilities.getPadding();
        newGroup.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UI.General.getBorderLightColor()), title),
                BorderFactory.createEmptyBorder(0, padding, padding, padding)));
        addSpanningComponent(newGroup, true, GridBagConstraints.WEST, takeExtraSpace ? 1 : 0);
        group = newGroup;
    }

    /**
     * Ends the innermost group begun by {@link #beginBorderedGroup(String, boolean)}.
     */
    public void endBorderedGroup() {
        if (group == null) {
            throw new IllegalStateException("No bordered group to end");
        }
        if (group.group != null) {
            group.endBorderedGroup();
        } else {
            group = null;
        }
    }

    /**
     * Removes every row.
     */
    @Override
    public void removeAll() {
        super.removeAll();
        row = 0;
        group = null;
    }
}
