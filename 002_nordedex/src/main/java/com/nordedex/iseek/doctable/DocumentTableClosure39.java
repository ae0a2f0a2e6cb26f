package com.nordedex.iseek.doctable;

class DocumentTableClosure39 implements Runnable {
    final DocumentTableGeneiousComboCellEditorClosure editor;

    DocumentTableClosure39(DocumentTableGeneiousComboCellEditorClosure editor) {
        this.editor = editor;
    }

    public void run() {
        editor.comboBox.requestFocusInWindow();
        editor.comboBox.addFocusListener(new ComboFocusLostListener(this));
        if (editor.comboBox.isShowing())
            editor.comboBox.showPopup();
    }
}
