package com.nordedex.iseek.doctable;

class DocumentTableClosure39 implements Runnable {
    final DocumentTable$GeneiousComboCellEditor$1 editor;

    DocumentTableClosure39(DocumentTable$GeneiousComboCellEditor$1 editor) {
        this.editor = editor;
    }

    public void run() {
        editor.val$comboBox.requestFocusInWindow();
        editor.val$comboBox.addFocusListener(new ComboFocusLostListener(this));
        if (editor.val$comboBox.isShowing())
            editor.val$comboBox.showPopup();
    }
}
