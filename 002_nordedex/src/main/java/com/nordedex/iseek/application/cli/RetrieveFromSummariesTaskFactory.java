/*
 * Builds a RetrieveFromSummariesTask from a request, taking its search program name and output
 * paths.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.cli.jto.CliRetrieveFromSummariesRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

public class RetrieveFromSummariesTaskFactory extends CliTaskFactory<CliRetrieveFromSummariesRequest, RetrieveFromSummariesTask> {
    public RetrieveFromSummariesTaskFactory() {
        super(CliRetrieveFromSummariesRequest.class, RetrieveFromSummariesTask.class);
    }

    @Override
    public RetrieveFromSummariesTask createTask(
            CliRetrieveFromSummariesRequest request, @Nullable List<AnnotatedPluginDocument> documents, @Nullable List<File> inputFiles, ExportSettings exportSettings) throws DatabaseServiceException, JDOMException, DocumentOperationException, IOException {
        // Documents may be null and are wrapped as given with no import result; input files are
        // ignored, and an empty URN array is handed on to retrieve.
        return new RetrieveFromSummariesTask(
                request.getBlastProgram(),
                new DocumentBatch(documents, null),
                exportSettings, createOutputFiles(request), new URN[0]
        );
    }
}
