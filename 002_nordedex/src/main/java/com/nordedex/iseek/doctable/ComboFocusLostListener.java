package com.nordedex.iseek.doctable;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ComboFocusLostListener extends FocusAdapter {
    final DocumentTableClosure39 task;

    ComboFocusLostListener(DocumentTableClosure39 task) {
        this.task = task;
    }

    public void focusLost(FocusEvent e) {
        task.editor.table.editingStopped(null);
    }
}
