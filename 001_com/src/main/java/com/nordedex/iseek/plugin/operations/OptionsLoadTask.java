/*
 * Tracked task that asks OptionsDialogRunner's category operation for options on the runner's
 * documents and stores them in the runner's shared reference, where the runner's dialog reads
 * them.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.common.operations.OperationTracker;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class OptionsLoadTask extends OperationTracker.TrackedTask {

    final OptionsDialogRunner runner;

    OptionsLoadTask(OptionsDialogRunner runner) {
        this.runner = runner;
    }

    @Override
    protected void perform() throws DocumentOperationException {
        runner.reference.set(runner.operation.getOptions(runner.documents));
    }
}
