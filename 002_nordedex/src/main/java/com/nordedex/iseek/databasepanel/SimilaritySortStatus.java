/*
 * Reports the end of a similarity sort task. On success, the table's default sort becomes the
 * similarity field and a scroll to the top is queued for later. On failure, panel.blast is reset.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.iseek.gui.AbstractTaskStatus;
import com.nordedex.utilities.Utils;

import org.virion.jam.panels.StatusProvider;

class SimilaritySortStatus extends AbstractTaskStatus {
    final DatabaseServicePanel panel;

    SimilaritySortStatus(DatabaseServicePanel databaseServicePanel, StatusProvider statusProvider) {
        super(statusProvider);
        panel = databaseServicePanel;
    }

    @Override
    public void onFinish(boolean success) {
        if(success) {
            panel.documentTablePanel.getDocumentTable().setDefaultSortingField(DatabaseServicePanel.similarityField, true);
            Utils.invokeLater(new ScrollToTopRunnable(this));
        } else {
            panel.blast.reset();
        }
    }
}
