/*
 * Focuses the text cell editor's field, adds a listener that ends editing on lasting focus loss,
 * and selects the field's text from the start.
 */
package com.nordedex.iseek.doctable;

class FocusAndSelectEditorTextTask implements Runnable {
    final DocumentTableGeneiousTextCellEditorClosure editor;

    FocusAndSelectEditorTextTask(DocumentTableGeneiousTextCellEditorClosure editor) {
        this.editor = editor;
    }

    public void run() {
        editor.textField.requestFocusInWindow();
        editor.textField.addFocusListener(new TextFocusLostListener(this));
        editor.textField.setSelectionStart(0);
        String text = editor.textField.getText();
        int length = text.length();
        // In the name column a trailing " (reversed)" is left unselected; for "seq1 (reversed)"
        // the length 15 drops by 11 to 4, selecting "seq1".
        if (editor.isTheNameColumn && text.endsWith(" (reversed)")) {
            length -= " (reversed)".length();
        }
        editor.textField.setSelectionEnd(length);
        editor.textField.repaint();
    }
}
