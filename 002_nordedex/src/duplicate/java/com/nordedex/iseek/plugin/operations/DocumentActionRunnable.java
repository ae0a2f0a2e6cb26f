/*
 * Runnable that calls the wrapper's document action with a fixed document array;
 * DocumentActionWrapper creates one per invocation and runs it on its own thread.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

class DocumentActionRunnable implements Runnable {
    final AnnotatedPluginDocument[] documents;
    final DocumentActionWrapper wrapper;

    DocumentActionRunnable(DocumentActionWrapper wrapper, AnnotatedPluginDocument[] documents) {
        this.wrapper = wrapper;
        this.documents = documents;
    }

    public void run() {
        wrapper.documentAction.actionPerformed(documents);
    }
}
