/*
 * Prints the general options of an operation or a workflow named by the options-for flag. A value
 * ending in .geneiousWorkflow is resolved as a file and imported as a workflow, and any other
 * value is looked up as an operation name. Either result is printed through the inherited
 * printOptionsFor.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.printActions;

import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.utilities.TaskProgress;

import java.io.File;

public class PrintOperationOrWorkflowOptions extends AbstractOptionPrinter {
    @Override
    public boolean matches(CliOptions cliOptions) {
        return cliOptions.optionsFor != null;
    }

    @Override
    public void doAction(CliOptions cliOptions, TaskProgress taskProgress) throws DocumentOperationException {
        String optionsForLabel;
        DocumentOperation documentOperation;
        if (cliOptions.optionsFor.endsWith(".geneiousWorkflow")) {
            optionsForLabel = "Workflow";
            File workflowFile = cliOptions.resolveFile(cliOptions.optionsFor);
            documentOperation = CliRunner.importWorkflow(workflowFile);
        } else {
            optionsForLabel = "Operation";
            documentOperation = CliRunner.findOperation(cliOptions.optionsFor);
        }
        // Both branches can leave documentOperation null; the error points to --list even for a
        // workflow file.
        if (documentOperation == null) {
            throw new DocumentOperationException("Could not find the operation: [" + cliOptions.optionsFor +
                    "], please use --list to see all available operations");
        }
        // The heading uses the text as typed, not the resolved file path.
        String actionName = cliOptions.optionsFor;
        try {
            Options options = documentOperation.getGeneralOptions();
            StatusLogger.newLine();
            StatusLogger.printLine(optionsForLabel + " Options for " + actionName + ":");
            super.printOptionsFor(options, cliOptions);
        } catch (DocumentOperationException e) {
            StatusLogger.printError(e.getMessage());
        }
    }
}
