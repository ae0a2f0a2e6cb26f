/*
 * Handler for the popup's Select All item; it calls selectAll on the document table reached
 * through the popup task.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectAllListener implements ActionListener {
    final ShowTablePopupMenuTask task;

    SelectAllListener(ShowTablePopupMenuTask task) {
        this.task = task;
    }

    public void actionPerformed(ActionEvent e) {
        task.documentTable.selectAll();
    }
}
