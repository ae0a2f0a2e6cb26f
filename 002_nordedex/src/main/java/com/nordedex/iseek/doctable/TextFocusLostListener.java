/*
 * Ends table editing when the text editor field loses focus for good to another component;
 * temporary loss, or loss with no opposite component, keeps the edit open.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class TextFocusLostListener extends FocusAdapter {
    final FocusAndSelectEditorTextTask task;

    TextFocusLostListener(FocusAndSelectEditorTextTask task) {
        this.task = task;
    }

    public void focusLost(FocusEvent e) {
        if (e.getOppositeComponent() == null || e.isTemporary())
            return;
        task.editor.table.editingStopped(null);
    }
}
