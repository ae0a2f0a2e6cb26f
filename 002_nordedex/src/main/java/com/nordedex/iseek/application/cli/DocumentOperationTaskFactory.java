/*
 * Builds a DocumentOperationTask from a document-operation request: it looks up the operation by
 * the request's unique id, reads an optional sequence selection file, and creates output file
 * holders from the request's paths.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.cli.jto.CliDocumentOperationRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.plugin.operations.OperationManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

public class DocumentOperationTaskFactory extends CliTaskFactory<CliDocumentOperationRequest, DocumentOperationTask> {
    public DocumentOperationTaskFactory() {
        super(CliDocumentOperationRequest.class, DocumentOperationTask.class);
    }

    @Override
    public DocumentOperationTask createTask(
            CliDocumentOperationRequest request, List<AnnotatedPluginDocument> documents, @Nullable List<File> inputFiles, ExportSettings exportSettings)
            throws DatabaseServiceException, JDOMException, DocumentOperationException, IOException {
        // Documents are required here even though the base signature allows null; input files are
        // not used.
        if (documents == null) {
            throw new IllegalArgumentException("Cannot supply null import results for CLI Document Operations");
        }
        String sequenceSelectionFile = request.getSequenceSelectionFile();

        // No import result and no results location are passed, and clean-up and retention are off,
        // so the task can deliver results only by exporting to the output file.
        return new DocumentOperationTask(
                OperationManager.getOperation(request.getUniqueId()),
                documents,
                null,
                CliRunner.readSequenceSelection(sequenceSelectionFile == null ? null
                        : new File(sequenceSelectionFile)),
                exportSettings,
                createOutputFiles(request), null, false, false
        );
    }
}
