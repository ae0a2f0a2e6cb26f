/*
 * Chooses the task factory for a CLI request from a fixed, ordered registry. A static list of
 * factories is filled once, when the class loads. dispatch asks each factory in registration order
 * whether it accepts the request, and the first one that accepts it builds the task.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.cli.jto.CliTaskRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

public class CliTaskDispatcher {

    /**
     * Registration order is lookup order, so an earlier factory wins whenever two factories would
     * accept the same request.
     */
    private static final List<CliTaskFactory> handlers = new ArrayList<>();

    static {
        registerHandler(new AddDatabaseRequestHandler());
        registerHandler(new BlastSearchRequestHandler());
        registerHandler(new DocumentOperationTaskFactory());
        registerHandler(new RetrieveFromSummariesTaskFactory());
    }

    /**
     * Appends after the four built-in factories, so a factory added here is consulted only when
     * none of those accept the request.
     */
    static void registerHandler(CliTaskFactory factory) {
        handlers.add(factory);
    }

    public static CliTask dispatch(
        CliTaskRequest request,
        @Nullable List<AnnotatedPluginDocument> docs,
        @Nullable List<File> files,
            ExportSettings exportSettings
    ) throws JDOMException, DocumentOperationException, IOException, DatabaseServiceException {

        for (CliTaskFactory handler : handlers) {
            if (handler.accepts(request)) {
                return handler.createTask(request, docs, files, exportSettings);
            }
        }

        // Reached only when no registered factory accepts the request, including when the list is
        // empty; the message names the request's runtime class.
        throw new IllegalArgumentException(
                "Unsupported CliTaskRequest subclass: " + request.getClass()
        );
    }
}
