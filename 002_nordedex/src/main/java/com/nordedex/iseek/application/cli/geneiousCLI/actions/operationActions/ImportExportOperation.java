/*
 * Converts input files, possibly mixed with database inputs, into an output file by running the
 * shared pipeline with an empty operation.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.operationActions;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.utilities.TaskProgress;

/**
 * This operation supports inputs that are not all database inputs, and file outputs
 */
public class ImportExportOperation extends AbstractCliDocumentOperation {

    @Override
    public boolean matches(CliOptions options) {
        // The inputs null check is required because, with no inputs, allInputsAreDatabase() alone
        // cannot tell this case apart. At least one input must be a non-database input.
        return !CliRunner.hasDatabasePrefix(options.output) && options.inputs != null && !options.allInputsAreDatabase() && options.hasNoOperation() && options.hasNoWorkflow();
    }

    @Override
    public void doAction(CliOptions options, TaskProgress progress) throws DocumentOperationException {
        // Unlike ExportOperation, the shared pipeline here also imports the local files before
        // running the empty operation.
        DocumentOperation emptyOperation = new EmptyDocumentOperation();
        super.runOperation(emptyOperation, options, progress);

    }
}
