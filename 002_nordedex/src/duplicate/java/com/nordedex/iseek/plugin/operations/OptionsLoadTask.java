/*
 * Blocking task whose perform step asks the dialog runnable's operation for options on its
 * documents and stores them in the shared reference that the dialog reads afterwards.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.common.operations.OperationManagerRegistry;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class OptionsLoadTask extends OperationManagerRegistry.BlockingTask {
    final OptionsDialogRunnable dialog;

    OptionsLoadTask(OptionsDialogRunnable dialog) {
        this.dialog = dialog;
    }

    protected void perform() throws DocumentOperationException {
        dialog.reference.set(dialog.operation.getOptions(dialog.documents));
    }
}
