/*
 * Writes documents held in databases to an output file by running the shared pipeline with an
 * empty operation.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.operationActions;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.utilities.TaskProgress;

/**
 * This action only supports database inputs and file outputs
 */
public class ExportOperation extends AbstractCliDocumentOperation {

    @Override
    public boolean matches(CliOptions options) {
        // Applies when the output is a file rather than a database location, every input is a
        // database input, and no operation or workflow was named.
        return !CliRunner.hasDatabasePrefix(options.output) && options.allInputsAreDatabase() && options.hasNoOperation() && options.hasNoWorkflow();
    }

    @Override
    public void doAction(CliOptions options, TaskProgress progress) throws DocumentOperationException {
        // Passing a ready operation keeps runOperation from looking one up by the operation name.
        DocumentOperation emptyOperation = new EmptyDocumentOperation();
        super.runOperation(emptyOperation, options, progress);

    }
}
