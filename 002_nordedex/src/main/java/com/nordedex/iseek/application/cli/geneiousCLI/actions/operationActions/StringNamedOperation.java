/*
 * Runs the operation that the command line names as a string, through the shared pipeline.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.operationActions;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.utilities.TaskProgress;

public class StringNamedOperation extends AbstractCliDocumentOperation {
    @Override
    public boolean matches(CliOptions options) {
        // Requires both an operation name and an inputs list to be present.
        return options.operation != null && options.inputs != null;
    }

    @Override
    public void doAction(CliOptions options, TaskProgress progress) throws DocumentOperationException {
        // A failed lookup passes null, so runOperation repeats the lookup and then reports the
        // unknown operation.
        super.runOperation(CliRunner.findOperation(options.operation), options, progress);
    }
}
