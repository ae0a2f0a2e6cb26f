/*
 * Retrieves full documents for a batch of summary documents through the inherited search service,
 * stores them in the local database via DocumentCollectingCallback, and exports them with
 * CliRunner. Any failure, including a storage failure recorded by the callback, is caught and
 * written to the exception file when one is set.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.io.File;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class RetrieveFromSummariesTask extends AbstractBlastCommand implements ProgressTask {
    private final ExportSettings exportSettings;
    private final URN[] urns;
    public RetrieveFromSummariesTask(
            String blastProgram, DocumentBatch documents, ExportSettings exportSettings, TaskOutputFiles outputFiles, URN[] urns
    ) {
        super(blastProgram, documents, outputFiles);
        this.exportSettings = exportSettings;
        this.urns = urns;
    }

    @Override
    public void run(ProgressListener _progressListener) {
        // Retrieval runs as the first subtask, weighted 0.8; export then reports to the original
        // listener rather than this composite.
        CompositeProgressListener progressListener = new CompositeProgressListener(_progressListener, 0.8, 0.1);
        progressListener.beginSubtask("Performing retrieval");
        DocumentCollectingCallback callback = new DocumentCollectingCallback(progressListener);
        try {
            List<AnnotatedPluginDocument> docs = documents.documents;
            searchService.retrieve(docs.toArray(new AnnotatedPluginDocument[docs.size()]), callback, urns);
            CliRunner.exportResults(callback.getDocuments(), output, documents.options, exportSettings, _progressListener, false);
        } catch (Exception e) {
            // Stack traces are printed only under tests; otherwise the exception file is the only
            // record, and with no exception file the error is dropped.
            if (TestGeneious.isRunningTest()) {
                e.printStackTrace();
            }
            File exceptionFile = output.exceptionFile;
            if (exceptionFile != null) {
                CliRunner.writeExceptionToFile(exceptionFile, e);
            }
        }
    }
}
