/*
 * Runs a BLAST sequence search over a batch of documents and exports the hits. getOptions and
 * restoreOptionsFromFile prepare options for the program named by name. runOperation builds the
 * search input from the documents and the optional sequence selection, and collects the results
 * through a callback. It then hands those results to CliRunner.exportResults. Any failure is
 * written to the exception file instead of being thrown.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

public class BlastSearchOperation extends AbstractBlastCommand implements OperationTask {

    @Nullable
    private final SequenceSelection selection;

    private final ExportSettings context;

    public BlastSearchOperation(String name, DocumentBatch documents, @Nullable SequenceSelection selection, ExportSettings context, TaskOutputFiles output) {
        super(name, documents, output);
        this.selection = selection;
        this.context = context;
    }

    @Override
    public Options getOptions() {
        return searchService.getSequenceSearchOptions(name);
    }

    @Override
    public void restoreOptionsFromFile(Options options, File optionsFile) throws DocumentOperationException, JDOMException, IOException {
        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(optionsFile, options, name, ProductName.current());
    }

    @Override
    public void runOperation(Options options, ProgressListener progressListener) {

        try {
            // Progress is split into two subtasks weighted 0.8 for the search and 0.1 for the
            // export.
            CompositeProgressListener listener = new CompositeProgressListener(progressListener, 0.8, 0.1);

            listener.beginSubtask("Performing retrieval");
            DocumentCollectingCallback callback = new DocumentCollectingCallback(listener);


            // Without a selection the whole documents are searched; with one, the search is
            // restricted to the selected parts.
            SequenceSelectionWithDocuments selectionWithDocuments = selection == null ?
                    new SequenceSelectionWithDocuments(documents.documents) :
                    new SequenceSelectionWithDocuments(documents.documents, selection);

            SequenceSearchDatabaseService.SequenceSearchInput input = new SequenceSearchDatabaseService.SequenceSearchInput(
                    selectionWithDocuments,
                    name,
                    options,
                    callback);
            // Results arrive through the callback during this call, so they are read only after it
            // returns.
            this.searchService.sequenceSearch(input);

            listener.beginSubtask();

            CliRunner.exportResults(callback.getDocuments(), output, documents.options, context, listener, false);

            listener.setComplete();
        } catch (Exception e) {
            // The stack trace is printed only under tests; otherwise the exception file is the
            // only record of the failure.
            if(TestGeneious.isRunningTest()) {
                e.printStackTrace();
            }
            File exceptionFile = output.exceptionFile;
            if(exceptionFile != null) {
                CliRunner.writeExceptionToFile(exceptionFile, e);
            }
        }
    }
}
