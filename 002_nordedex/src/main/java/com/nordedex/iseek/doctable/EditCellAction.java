/*
 * Popup menu action that starts in-place editing of one cell, whose row and column are fixed when
 * the menu is built.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.components.GTable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

class EditCellAction extends AbstractAction {
    final ShowTablePopupMenuTask popupTask;
    final GTable popupTable;
    final int row;
    final int col;

    EditCellAction(ShowTablePopupMenuTask popupTask, String name, Icon icon, GTable table, int row, int col) {
        super(name, icon);
        this.popupTask = popupTask;
        popupTable = table;
        this.row = row;
        this.col = col;
    }

    /**
     * Row and column are not checked again here, so they refer to the table as it was when the
     * popup opened.
     */
    public void actionPerformed(ActionEvent e) {
        popupTable.editCellAt(row, col);
    }
}
