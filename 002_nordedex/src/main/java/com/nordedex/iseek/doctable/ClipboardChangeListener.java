/*
 * Reacts to each clipboard change notice by handing a CheckMenuActionsTask to
 * ThreadUtilities.invokeNowOrLater, which then has the document table recheck its menu actions.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import org.virion.jam.util.SimpleListener;

class ClipboardChangeListener implements SimpleListener {
    final DocumentTable documentTable;

    ClipboardChangeListener(DocumentTable documentTable) {
        this.documentTable = documentTable;
    }

    public void objectChanged() {
        ThreadUtilities.invokeNowOrLater(new CheckMenuActionsTask(this));
    }
}
