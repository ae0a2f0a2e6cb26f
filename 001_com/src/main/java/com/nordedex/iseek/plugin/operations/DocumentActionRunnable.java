/*
 * Runnable that hands its document array to the owning menu action's DocumentAction;
 * DocumentActionMenuAction starts it in a worker thread.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

class DocumentActionRunnable implements Runnable {

    final AnnotatedPluginDocument[] documents;
    final DocumentActionMenuAction action;

    DocumentActionRunnable(DocumentActionMenuAction action, AnnotatedPluginDocument[] documents) {
        this.action = action;
        this.documents = documents;
    }


    @Override
    public void run() {
        action.documentAction.actionPerformed(documents);
    }
}
