/*
 * Popup menu action that asks the document table to change the color of documents; unlike the cell
 * actions, it carries no table, row or column.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SetDocumentColorAction extends AbstractAction {
    final ShowTablePopupMenuTask popupTask;

    SetDocumentColorAction(ShowTablePopupMenuTask popupTask, String name) {
        super(name);
        this.popupTask = popupTask;
    }

    public void actionPerformed(ActionEvent e) {
        popupTask.documentTable.changeColorOfDocuments();
    }
}
