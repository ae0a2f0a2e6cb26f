/*
 * Copies documents from a database input to a database output location without running any
 * operation. If the input names a database service, the whole database is transferred. Otherwise
 * the input's documents are retrieved and transferred one set at a time.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.operationActions;

import com.nordedex.core.documents.DocumentTransfer;
import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliAction;
import com.nordedex.utilities.TaskProgress;

import java.util.List;

/**
 * copies the input to a database output location
 */
public class CopyAction implements CliAction {

    @Override
    public boolean matches(CliOptions options) {
        // Applies only when both the output and all inputs use the database prefix and neither an
        // operation nor a workflow was named.
        return CliRunner.hasDatabasePrefix(options.output) && options.allInputsAreDatabase() && options.hasNoOperation() && options.hasNoWorkflow();
    }

    @Override
    public void doAction(CliOptions options, TaskProgress progress) throws DocumentOperationException {
        // Exactly one input is allowed. matches() has already required it to be a database input,
        // so it is read from the database inputs.
        if (options.inputs.size() != 1) {
            throw new DocumentOperationException("Exactly one input file/folder must be provided");
        }
        String input = options.getDatabaseInputs().get(0);

        if(options.hasDatabaseInput()){
            StatusLogger.log("Initializing connected databases");
            ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        }

        try {
            // Resolving the input with false gives null when it is not a whole database service.
            // In that case, the input is treated as a location whose documents are retrieved.
            WritableDatabaseService inputDb = CliRunner.resolveDatabaseService(input, false);
            if (inputDb == null) {
                List<AnnotatedPluginDocument> documents = CliRunner.retrieveDocuments(input, progress);
                if (documents == null) {
                    throw new DocumentOperationException("Could not find any file/folder for " + input);
                }
                StatusLogger.log("Found input: " + input);
                // The output is resolved with true, unlike the input, before the retrieved
                // documents are transferred into it.
                WritableDatabaseService outputDb = CliRunner.resolveDatabaseService(options.output, true);
                StatusLogger.log("Found output: " + outputDb);
                DocumentTransfer.transferDocuments(documents, outputDb, new DocumentTransfer.TransferCallback());
            } else {
                StatusLogger.log("Found input: " + input);

                WritableDatabaseService outputDb = CliRunner.resolveDatabaseService(options.output, true);
                StatusLogger.log("Found output: " + outputDb);

                // A resolved input service is copied as a whole database into the output service,
                // reporting to the same progress.
                DocumentTransfer.transferDatabase(inputDb, outputDb, true, true, progress);
            }
            StatusLogger.log("Transfer operation successful.");
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
    }
}
