package com.nordedex.iseek.application.cli.geneiousCLI.actions.operationActions;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * The operation run by the command line's import, export and convert jobs: it changes nothing and hands its
 * input documents on as its results, so that they are exported to the output file or moved into the output
 * database folder like the results of any other operation.
 */
class EmptyDocumentOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Import/Export", "Passes the input documents on unchanged");
    }

    @Override
    public String getHelp() {
        return "Passes the input documents on unchanged, for importing them into a database or exporting them to a file.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options)
            throws DocumentOperationException {
        progressListener.setProgress(1.0);
        return Arrays.asList(documents);
    }
}
