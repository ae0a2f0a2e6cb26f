package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.gui.SplittableViewersPanel;

import javax.swing.SwingUtilities;

class DocumentTableClosure11 implements Runnable {
    final SplittableViewersPanel panel;
    final ISeekDocumentFrame frame;
    final MenuHelper menuHelper;

    DocumentTableClosure11(SplittableViewersPanel panel, ISeekDocumentFrame frame, MenuHelper menuHelper) {
        this.panel = panel;
        this.frame = frame;
        this.menuHelper = menuHelper;
    }

    public void run() {
        SwingUtilities.invokeLater(new ShowDocumentFrameLater(this));
    }
}
