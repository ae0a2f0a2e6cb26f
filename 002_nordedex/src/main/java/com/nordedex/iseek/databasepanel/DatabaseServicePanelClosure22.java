package com.nordedex.iseek.databasepanel;

import com.nordedex.iseek.gui.StatusCallback;
import com.nordedex.utilities.Utils;

import org.virion.jam.panels.StatusProvider;

class DatabaseServicePanelClosure22 extends StatusCallback {
    final DatabaseServicePanel panel;

    DatabaseServicePanelClosure22(DatabaseServicePanel databaseServicePanel, StatusProvider statusProvider) {
        super(statusProvider);
        panel = databaseServicePanel;
    }

    @Override
    public void onComplete(boolean success) {
        if(success) {
            panel.documentTablePanel.getDocumentTable().setDefaultSortingField(DatabaseServicePanel.similarityField, true);
            Utils.invokeLater(new ScrollToTopRunnable(this));
        } else {
            panel.blast.reset();
        }
    }
}
