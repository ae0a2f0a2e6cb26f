/*
 * Popup menu action that copies the contents of the table cell under the saved click point by
 * passing that table and point to the document table; both are captured when the menu is built.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.components.GTable;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CopyCellContentsAction extends AbstractAction {
    final ShowTablePopupMenuTask popupTask;
    final GTable popupTable;
    final Point point;

    CopyCellContentsAction(ShowTablePopupMenuTask popupTask, String name, GTable table, Point point) {
        super(name);
        this.popupTask = popupTask;
        popupTable = table;
        this.point = point;
    }

    public void actionPerformed(ActionEvent e) {
        popupTask.documentTable.copyCellContents(popupTable,point);
    }
}
