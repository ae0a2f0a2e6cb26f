/*
 * Focus listener added to the combo cell editor's box that stops table editing whenever the box
 * loses focus, whatever the event's details.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ComboFocusLostListener extends FocusAdapter {
    final FocusComboAndShowPopupTask task;

    ComboFocusLostListener(FocusComboAndShowPopupTask task) {
        this.task = task;
    }

    public void focusLost(FocusEvent e) {
        task.editor.table.editingStopped(null);
    }
}
