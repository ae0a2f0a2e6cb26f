/*
 * Turns a CLI BLAST request into a BlastSearchOperation. The request's program becomes the command
 * name, the loaded documents are wrapped in a batch, and an optional selection file is read into a
 * sequence selection. The database files are ignored.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.cli.jto.CliBlastSearchRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

public class BlastSearchRequestHandler extends CliTaskFactory<CliBlastSearchRequest, BlastSearchOperation> {

    public BlastSearchRequestHandler() {
        super(CliBlastSearchRequest.class, BlastSearchOperation.class);
    }

    @Override
    public BlastSearchOperation createTask(CliBlastSearchRequest request,
                                                @Nullable List<AnnotatedPluginDocument> documents,
                                                @Nullable List<File> databaseFiles,
                                                ExportSettings exportOptions) throws DatabaseServiceException, JDOMException, DocumentOperationException, IOException {

        String selectionFile = request.getSequenceSelectionFile();
        return new BlastSearchOperation(request.getBlastProgram(),
                                        new DocumentBatch(documents, null),
                                        CliRunner.readSequenceSelection(selectionFile == null ? null : new File(selectionFile)),
                                        exportOptions,
                                        createOutputFiles(request));
    }
}
