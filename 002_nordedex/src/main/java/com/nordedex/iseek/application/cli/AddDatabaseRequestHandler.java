/*
 * Builds an AddDatabaseOperation from a CLI add-database request. It passes on the request's
 * service id, database name and type string, together with any loaded documents and the first
 * database file. The export settings are not used.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.cli.jto.CliAddDatabaseRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public class AddDatabaseRequestHandler extends CliTaskFactory<CliAddDatabaseRequest, AddDatabaseOperation> {

    public AddDatabaseRequestHandler() {
        super(CliAddDatabaseRequest.class, AddDatabaseOperation.class);
    }

    @Override
    public AddDatabaseOperation createTask(CliAddDatabaseRequest request,
                                                @Nullable List<AnnotatedPluginDocument> documents,
                                                @Nullable List<File> databaseFiles,
                                                @Nullable ExportSettings exportOptions)
            throws DatabaseServiceException
    {
        // Only the first database file is used; a non-null but empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return new AddDatabaseOperation(request.getSearchSuperServiceId(),
                                        request.getDatabaseName(),
                                        request.getDatabaseTypeString(),
                                        databaseFiles != null ? databaseFiles.get(0) : null,
                                        documents, createOutputFiles(request));
    }
}
