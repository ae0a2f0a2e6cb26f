package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import org.virion.jam.util.SimpleListener;

class DocumentTableClosure46 implements SimpleListener {
    final DocumentTable documentTable;

    DocumentTableClosure46(DocumentTable documentTable) {
        this.documentTable = documentTable;
    }

    public void objectChanged() {
        ThreadUtilities.invokeNowOrLater(new CheckMenuActionsTask(this));
    }
}
