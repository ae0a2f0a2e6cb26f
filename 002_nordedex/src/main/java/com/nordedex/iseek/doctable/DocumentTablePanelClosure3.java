package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import org.virion.jam.util.SimpleListener;

class DocumentTablePanelClosure3 implements SimpleListener {
    final DocumentTablePanel panel;

    DocumentTablePanelClosure3(DocumentTablePanel panel) {
        this.panel = panel;
    }

    @Override
    public void objectChanged() {
        ThreadUtilities.invokeNowOrLater(new DocumentCountUpdater(this));
        if(this.panel.fastTableSelector != null) {
            this.panel.fastTableSelector.repaint();
        }

    }
}
