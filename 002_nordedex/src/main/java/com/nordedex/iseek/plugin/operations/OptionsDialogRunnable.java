/*
 * Shows an options dialog for an operation and records whether the user accepted it. run first
 * executes OptionsLoadTask, whose perform step puts the operation's options for the documents into
 * reference. It then shows those options in a dialog titled with the operation's action name, and
 * the caller reads the outcome from result.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class OptionsDialogRunnable implements Runnable {
    final AtomicReference reference;
    final OperationCategoryManager.CategoryOperation operation;
    final AnnotatedPluginDocument[] documents;
    final AtomicBoolean result;

    OptionsDialogRunnable(AtomicReference reference, OperationCategoryManager.CategoryOperation operation, AnnotatedPluginDocument[] documents, AtomicBoolean result) {
        this.reference = reference;
        this.operation = operation;
        this.documents = documents;
        this.result = result;
    }

    public void run() {
        try {
            OptionsLoadTask task = new OptionsLoadTask(this);
            task.execute();
            // Reads reference only after the load task has run, since that task is what fills it.
            boolean ok = Dialogs.showOptionsDialog((Options) reference.get(), operation.getActionOptions().getName(), true, null);
            result.set(ok);
        } catch (DocumentOperationException e) {
            // When loading the options fails, the error is reported and result is set to false, as
            // if the dialog had been cancelled.
            ErrorUtilities.handleError(e);
            result.set(false);
        }
    }
}
