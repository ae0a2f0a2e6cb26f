/*
 * Runs one document operation for the command line on a fixed set of input documents and then
 * delivers its results. The constructor resolves the plugin and builds the operation input aimed
 * at the local database; getOptions and restoreOptionsFromFile prepare options, which runOperation
 * then uses. runOperation registers the run with OperationTracker and performs the operation. It
 * then either exports the results to the output file, optionally removing results that were not
 * inputs, or moves or copies them into the database named by resultsLocation. Cancellation ends
 * the run quietly.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.common.operations.OperationTracker;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.LocalImportResult;
import com.nordedex.iseek.plugin.operations.OperationManagerCallbackImplementation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

public class DocumentOperationTask implements OperationTask {
    private final DocumentOperation operation;
    @Nullable
    private final GeneiousPlugin plugin;
    @Nullable
    private final LocalImportResult importResult;
    private final List<AnnotatedPluginDocument> documents;
    @Nullable
    private final SequenceSelection sequenceSelection;
    private final ExportSettings exportSettings;
    private final DocumentOperationInput operationInput;
    private final TaskOutputFiles outputFiles;
    @Nullable
    private final String resultsLocation;
    /**
     * When true, results that were not among the inputs are removed after exporting to a file; it
     * has no effect in the resultsLocation path.
     */
    private final boolean cleanUpResults;
    /**
     * Passed through unchanged to CliRunner.exportResults.
     */
    private final boolean retainResults;

    /**
     * @param operation         the {@link DocumentOperation} to run
     * @param documents         the documents to run the operation on
     * @param importResult      the result of importing files if this operation requires it
     * @param sequenceSelection a {@link SequenceSelection} to restrict the operation to (can be null)
     * @param exportSettings    settings for how to export the resulting documents
     * @param outputFiles       holder for both output and exception files
     * @param resultsLocation   the location of the database that results are moved into when there is no output file
     * @param cleanUpResults    true if result documents that are not among the input documents should be removed
     */
    public DocumentOperationTask(
            DocumentOperation operation, List<AnnotatedPluginDocument> documents,
            @Nullable LocalImportResult importResult, @Nullable SequenceSelection sequenceSelection,
            ExportSettings exportSettings, TaskOutputFiles outputFiles, @Nullable String resultsLocation, boolean cleanUpResults
            , boolean retainResults) {
        this.operation = operation;
        this.retainResults = retainResults;
        this.cleanUpResults = cleanUpResults;
        this.resultsLocation = resultsLocation;
        // May resolve to null; restoreOptionsFromFile then passes no plugin version.
        this.plugin = PluginUtilities.getPluginForDocumentOperation(operation);
        this.documents = documents;
        this.importResult = importResult;
        this.sequenceSelection = sequenceSelection;
        WritableDatabaseService localDatabaseService = ServiceUtilities.getLocalDatabaseService();
        this.exportSettings = exportSettings;
        // Operation results always land in the local database first, whatever resultsLocation
        // says; distributeResults relocates them afterwards.
        operationInput = new DocumentOperationInput(documents).setResultsLocation(localDatabaseService);
        if (this.sequenceSelection != null) {
            operationInput.setSequenceSelection(sequenceSelection);
        }
        this.outputFiles = outputFiles;
    }

    @Override
    @Nullable
    public Options getOptions() throws DocumentOperationException {
        // Options are built against the real input documents and the sequence selection held in
        // operationInput.
        return operation.getOptions(operationInput);
    }

    @Nullable
    public Options getEmptyOptions() throws DocumentOperationException {
        // Built with no documents, giving the operation's options as they are when nothing is
        // selected.
        return operation.getOptions(new AnnotatedPluginDocument[0]);
    }

    @Override
    public void restoreOptionsFromFile(Options options, File configFile) throws DocumentOperationException, JDOMException, IOException {
        StatusLogger.log("Restoring options from XML file");
        // Values are matched by the operation's action name; the plugin version is null when no
        // plugin was found for the operation.
        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(configFile, options, operation.getActionOptions().getName(), plugin != null ? plugin.getVersion() : null);
    }

    @Override
    public void runOperation(
            Options options, ProgressListener listener) throws DocumentOperationException, IOException, DatabaseServiceException {
        // A Canceled exception from any step below is swallowed, so a canceled run returns
        // normally without exporting anything further.
        try {
            //Split the progress between running the operation and handling its results
            CompositeProgressListener operationProgress = new CompositeProgressListener(listener, 0.8, 0.1);
            // When no selection was given, the callback gets a SequenceSelection with no
            // intervals, while performOperation below still receives the null.
            OperationManagerCallbackImplementation operationCallback = new OperationManagerCallbackImplementation(
                    ServiceUtilities.getLocalDatabaseService(),
                    operation,
                    documents,
                    options,
                    sequenceSelection == null ? new SequenceSelection(new SequenceSelection.SelectionInterval[0]) : sequenceSelection,
                    null, null
            );
            operationCallback.setSaveDescendantRecords(false);
            // Tracks whether performOperation returned, so the finally block closes the operation
            // records as canceled only when the operation itself threw.
            boolean operationPerformed = false;
            try {
                // Registration comes before the run and its matching operationFinished sits in the
                // finally block, so every started run is unregistered even on failure.
                OperationTracker.operationStarted(operationCallback);
                operationProgress.beginSubtask();
                StatusLogger.log("Running Operation " + operation.getUniqueId());
                operation.performOperation(documents.toArray(new AnnotatedPluginDocument[0]),
                        operationProgress,
                        options,
                        sequenceSelection,
                        operationCallback);
                operationPerformed = true;
                // Closes the records, marking them canceled only if progress was canceled during
                // the run.
                operationCallback.finishOperationRecords(operationProgress.isCanceled());

                operationProgress.beginSubtask();
                // An empty result list counts as failure, which also guarantees that
                // removeIntermediateDocuments has a first document to read.
                List<AnnotatedPluginDocument> resultDocuments = operationCallback.getResultDocuments();
                if (resultDocuments.size() == 0) {
                    throw new DocumentOperationException("Operation failed. No results were produced by the operation");
                }

                // An output file takes precedence: results go to resultsLocation only when no
                // output file is set, and having neither is an error.
                if (hasOutputFile()) {
                    CliRunner.exportResults(resultDocuments, outputFiles, importResult, exportSettings, operationProgress, retainResults);
                    if (cleanUpResults) {
                        removeIntermediateDocuments(operationProgress, resultDocuments);
                    }
                } else if (hasResultsLocation()) {
                    distributeResults(operationProgress, resultDocuments);
                } else {
                    throw new DocumentOperationException("An invalid output document state was reached, the output document has not been correctly exported");
                }
                operationProgress.setProgress(1.0);
            } finally {
                // Reached with operationPerformed false when performOperation threw, cancellation
                // included; the records are then finished as canceled.
                if (!operationPerformed) {
                    operationCallback.finishOperationRecords(true);
                }
                OperationTracker.operationFinished(operationCallback);
            }
        } catch (DocumentOperationException.Canceled canceled) {
            // Ignore
        }
    }

    /**
     * Copies or moves the result documents into the database at resultsLocation
     */
    private void distributeResults(CompositeProgressListener listener, List<AnnotatedPluginDocument> documents) throws DatabaseServiceException, DocumentOperationException {
        // Nothing to place, so it returns before resolving the database.
        if (documents.size() == 0) {
            return;
        }
        List<AnnotatedPluginDocument> remoteDocuments = new ArrayList<>();
        List<AnnotatedPluginDocument> remoteDocumentsToCopy = new ArrayList<>();
        List<AnnotatedPluginDocument> localDocumentsToMove = new ArrayList<>();
        WritableDatabaseService resultsDb = CliRunner.resolveDatabaseService(resultsLocation, true);
        for (AnnotatedPluginDocument doc : documents) {
            // The choice is made per database, not per document: if the target is remote, every
            // result is copied there and later removed from its source, and if it is local, every
            // result is moved.
            if (!resultsDb.isLocal()) {
                remoteDocuments.add(doc);
                remoteDocumentsToCopy.add(doc);
            } else {
                localDocumentsToMove.add(doc);
            }
        }
        // Example: 4 results and a remote target give proportions 1.0, 0.0 and 1.0 for copy, move
        // and remove; a local target gives 0.0, 1.0 and 0.0.
        double remoteCopyProportions = (double) remoteDocumentsToCopy.size() / documents.size();
        double localMoveProportions = (double) localDocumentsToMove.size() / documents.size();
        double removeProportions = (double) remoteDocuments.size() / documents.size();
        // Split the progress into 3 sections
        List<ProgressListener> split = com.nordedex.utilities.Utils.createSplitProgress(listener, new double[]{
                remoteCopyProportions,
                localMoveProportions,
                removeProportions,
        });

        ProgressListener remoteSaveListener = split.get(0);
        // One subtask per moved document plus one for the batch save at the end; for 3 moves that
        // is 4 subtasks.
        CompositeProgressListener localMoveListener = new CompositeProgressListener(split.get(1), localDocumentsToMove.size() + 1);
        resultsDb.addDocumentCopies(remoteDocumentsToCopy, remoteSaveListener);
        for (AnnotatedPluginDocument docToMove : localDocumentsToMove) {
            localMoveListener.beginSubtask();
            resultsDb.moveDocument(docToMove, localMoveListener);
        }
        localMoveListener.beginSubtask();
        // Saves the moved documents together after all moves have run.
        AnnotatedPluginDocument.batchSave(localDocumentsToMove, false, ProgressListener.EMPTY);

        // Remove the copied documents from their original databases, grouped by database root
        Map<WritableDatabaseService, List<AnnotatedPluginDocument>> dbToDocuments = new HashMap<>();
        // Sources are grouped by database root so each root receives a single removeDocuments
        // call; a result whose database is not writable aborts with IllegalStateException after
        // the copies have already been made.
        for (AnnotatedPluginDocument document : remoteDocuments) {
            if (document.getDatabase() instanceof WritableDatabaseService) {
                dbToDocuments.computeIfAbsent(((WritableDatabaseService) document.getDatabase()).getDatabaseRoot(), d -> new ArrayList<>()).add(document);
            } else {
                throw new java.lang.IllegalStateException("Document does not belong to a writable database");
            }
        }
        // One subtask per database root.
        CompositeProgressListener subtasks = new CompositeProgressListener(split.get(2), dbToDocuments.size());
        for (Map.Entry<WritableDatabaseService, List<AnnotatedPluginDocument>> entry : dbToDocuments.entrySet()) {
            entry.getKey().removeDocuments(entry.getValue(), subtasks);
        }
        listener.setComplete();
    }

    private void removeIntermediateDocuments(CompositeProgressListener listener,  List<AnnotatedPluginDocument> resultDocuments) throws DatabaseServiceException {
        // Removals go to the database of the first result; runOperation has already rejected an
        // empty list, so index 0 exists.
        WritableDatabaseService localDatabaseService = (WritableDatabaseService) resultDocuments.get(0).getDatabase();
        List<AnnotatedPluginDocument> documentsToCleanUp = new ArrayList<>();
        for (AnnotatedPluginDocument result : resultDocuments) {
            // Matches by identity, not equals: a result is kept only when it is the very same
            // object as one of the inputs, so 2 inputs and 5 results, of which 1 is an input,
            // remove 4.
            if (!documents.stream().anyMatch(d -> d == result)) {
                Logs.info("Cleaning Up Result Document: " + result);
                documentsToCleanUp.add(result);
            }
        }
        localDatabaseService.removeDocuments(documentsToCleanUp, listener);
    }

    private boolean hasOutputFile() {
        // Only this field decides whether results are exported to a file.
        return outputFiles.outputFile != null;
    }

    private boolean hasResultsLocation() {
        return resultsLocation != null;
    }
}
