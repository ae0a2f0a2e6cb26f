/*
 * Gives the combo cell editor's box focus, adds a listener that stops table editing on focus loss,
 * and opens the dropdown only if the box is showing on screen.
 */
package com.nordedex.iseek.doctable;

class FocusComboAndShowPopupTask implements Runnable {
    final DocumentTableGeneiousComboCellEditorClosure editor;

    FocusComboAndShowPopupTask(DocumentTableGeneiousComboCellEditorClosure editor) {
        this.editor = editor;
    }

    public void run() {
        editor.comboBox.requestFocusInWindow();
        editor.comboBox.addFocusListener(new ComboFocusLostListener(this));
        if (editor.comboBox.isShowing())
            editor.comboBox.showPopup();
    }
}
