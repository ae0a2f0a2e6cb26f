/*
 * Runnable that obtains a category operation's options through OptionsLoadTask and shows them in
 * an options dialog titled with the operation's action name. Acceptance is reported through the
 * shared AtomicBoolean, and the AtomicReference is shared with OptionsLoadTask, which fills it.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class OptionsDialogRunner implements Runnable {

    final AtomicReference reference;
    final OperationCategoryManager.CategoryOperation operation;
    final AnnotatedPluginDocument[] documents;
    final AtomicBoolean accepted;

    OptionsDialogRunner(AtomicReference reference, OperationCategoryManager.CategoryOperation operation, AnnotatedPluginDocument[] documents, AtomicBoolean accepted) {
        this.reference = reference;
        this.operation = operation;
        this.documents = documents;
        this.accepted = accepted;
    }

    @Override
    public void run() {
        try {
            // The task is executed before the dialog reads the reference. A
            // DocumentOperationException is shown as an operation error and leaves accepted false.
            new OptionsLoadTask(this).execute();
            accepted.set(Dialogs.showOptionsDialog((Options) reference.get(), operation.getActionOptions().getName(), true, null));
        } catch (DocumentOperationException e1) {
            ErrorUtilities.showOperationError(e1);
            accepted.set(false);
        }
    }
}
