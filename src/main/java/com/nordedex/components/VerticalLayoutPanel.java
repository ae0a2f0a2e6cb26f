package com.nordedex.components;

/**
 * A panel that lines its components up in a column, top to bottom.
 */
public class VerticalLayoutPanel extends LayoutPanel {

    /**
     * @param leadingAligned true to pack the components against the top and left; false to centre them
     * @param fill           true to stretch each component to the panel's width
     */
    public VerticalLayoutPanel(boolean leadingAligned, boolean fill) {
        super(leadingAligned, fill);
    }

    @Override
    protected boolean isHorizontal() {
        return false;
    }
}
