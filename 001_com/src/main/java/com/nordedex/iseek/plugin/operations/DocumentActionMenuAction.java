/*
 * Menu action that snapshots the current document selection and, via DocumentActionRunnable, runs
 * the wrapped DocumentAction on it in a new low-priority thread.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.core.documents.DocumentArrays;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

class DocumentActionMenuAction extends NordedexAction {

    final DocumentAction documentAction;

    DocumentActionMenuAction(GeneiousActionOptions actionOptions, DocumentAction documentAction) {
        super(actionOptions);
        this.documentAction = documentAction;
    }

    @Override
    public void actionDone(ActionEvent e) {
        ArrayList selectedDocuments;
        // The selection is copied under OperationManager.selectionLock, so the worker gets a fixed
        // array that later selection changes do not alter.
        synchronized (OperationManager.selectionLock) {
            selectedDocuments = new ArrayList<>(OperationManager.selectedDocuments);
        }
        AnnotatedPluginDocument[] annotatedDocuments = DocumentArrays.INSTANCE.toArray(selectedDocuments);

        DocumentActionRunnable dp = new DocumentActionRunnable(this, annotatedDocuments);
        // Running off the calling thread lets actionDone return at once; priority 3 is below the
        // normal priority of 5.
        Thread t = new Thread(dp, "Perform a document action");
        t.setPriority(3);
        t.start();
    }


}
