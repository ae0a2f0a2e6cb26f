package com.nordedex.iseek.doctable;

/**
 * A value shown in a cell of the document table that has its own tool tip.
 */
public interface ToolTipCellValue {

    /**
     * @return the text shown when the mouse rests over the cell, or null for none
     */
    String getToolTip();
}
