/*
 * When the viewed documents change, it schedules a document count refresh on the panel and
 * repaints the panel's fast table selector if one is set.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import org.virion.jam.util.SimpleListener;

class ViewedDocumentsChangedListener implements SimpleListener {
    final DocumentTablePanel panel;

    ViewedDocumentsChangedListener(DocumentTablePanel panel) {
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
