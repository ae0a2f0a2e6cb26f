package com.nordedex.components;

/**
 * A panel that lines its components up in a row, left to right.
 */
public class HorizontalLayoutPanel extends LayoutPanel {

    /**
     * @param leadingAligned true to pack the components against the left; false to centre them
     * @param fill           true to stretch each component to the panel's height
     */
    public HorizontalLayoutPanel(boolean leadingAligned, boolean fill) {
        super(leadingAligned, fill);
    }

    @Override
    protected boolean isHorizontal() {
        return true;
    }
}
