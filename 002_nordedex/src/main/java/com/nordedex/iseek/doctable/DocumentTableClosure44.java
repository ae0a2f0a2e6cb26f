package com.nordedex.iseek.doctable;

class DocumentTableClosure44 implements Runnable {
    final DocumentTable$GeneiousTextCellEditor$1 editor;

    DocumentTableClosure44(DocumentTable$GeneiousTextCellEditor$1 editor) {
        this.editor = editor;
    }

    public void run() {
        editor.val$textField.requestFocusInWindow();
        editor.val$textField.addFocusListener(new TextFocusLostListener(this));
        editor.val$textField.setSelectionStart(0);
        String text = editor.val$textField.getText();
        int length = text.length();
        if (editor.val$isTheNameColumn && text.endsWith(" (reversed)")) {
            length -= " (reversed)".length();
        }
        editor.val$textField.setSelectionEnd(length);
        editor.val$textField.repaint();
    }
}
