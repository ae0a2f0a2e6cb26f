/*
 * Maps one kind of command-line request to the task that runs it: a caller asks each factory
 * whether it accepts a request, then calls createTask on a matching one with the loaded documents,
 * input files and export settings. Subclasses fix the request and task types through the
 * constructor.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.cli.jto.CliTaskRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

public abstract class CliTaskFactory<Request extends CliTaskRequest, Task extends CliTask> {
    private Class<Request> requestType;
    private Class<Task> taskType;

    public CliTaskFactory(Class<Request> requestType, Class<Task> taskType) {
        this.requestType = requestType;
        this.taskType = taskType;
    }

    public abstract Task createTask(
            Request request, @Nullable List<AnnotatedPluginDocument> documents, @Nullable List<File> inputFiles, ExportSettings exportSettings)
            throws DatabaseServiceException, JDOMException, DocumentOperationException, IOException;

    /**
     * True when the request's runtime class is Request or a subclass of it, so a factory also
     * takes derived request types.
     */
    public final boolean accepts(CliTaskRequest request) {
        return requestType.isAssignableFrom(request.getClass());
    }


    @JsonIgnore
    protected static TaskOutputFiles createOutputFiles(CliTaskRequest request) {
        // Both request paths must be non-null, since File's String constructor throws
        // NullPointerException on null.
        return new TaskOutputFiles(new File(request.getOutputFile()), new File(request.getExceptionFile()));
    }


}
