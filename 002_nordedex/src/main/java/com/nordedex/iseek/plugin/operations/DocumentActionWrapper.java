/*
 * Menu action that runs a document action off the calling thread: actionDone snapshots the current
 * document selection, turns it into an array and starts a new thread running
 * DocumentActionRunnable with it.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.core.documents.DocumentArrays;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

class DocumentActionWrapper extends NordedexAction {
    final DocumentAction documentAction;

    DocumentActionWrapper(GeneiousActionOptions options, DocumentAction action) {
        super(options);
        documentAction = action;
    }

    public void actionDone(ActionEvent e) {
        List<AnnotatedPluginDocument> selection;
        // The copy is taken under the selection lock, so the action sees a stable list even if the
        // shared selection changes later.
        synchronized (OperationManager.selectionLock) {
            selection = new ArrayList(OperationManager.selectedDocuments);
        }
        AnnotatedPluginDocument[] documents = DocumentArrays.INSTANCE.toArray(selection);
        Runnable runnable = new DocumentActionRunnable(this, documents);
        Thread thread = new Thread(runnable, "Perform a document action");
        // Priority 3 is below Thread.NORM_PRIORITY (5), so the action yields to normal-priority
        // work.
        thread.setPriority(3);
        thread.start();
    }
}
