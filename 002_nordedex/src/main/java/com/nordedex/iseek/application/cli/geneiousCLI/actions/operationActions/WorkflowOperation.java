/*
 * Runs a workflow document imported from a file, through the shared pipeline.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.operationActions;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.utilities.TaskProgress;

/**
 * Operation to run a workflow document
 */
public class WorkflowOperation extends AbstractCliDocumentOperation {
    @Override
    public boolean matches(CliOptions options) {
        // Any run that names a workflow file is claimed, whatever its other options.
        return options.workflow != null;
    }

    @Override
    public void doAction(CliOptions options, TaskProgress progress) throws DocumentOperationException {
        // The workflow path is resolved like other files, and the imported workflow is passed in
        // as the operation to run.
        super.runOperation(CliRunner.importWorkflow(options.resolveFile(options.workflow)), options, progress);
    }
}
